/*
 * Rescales the level of each wild Pokémon entity as it spawns, using settings loaded once from
 * configuration. The spawn handler first skips blacklisted dimensions, raw levels outside the
 * scaling window and excluded species. It then applies party, distance, difficulty and depth
 * adjustments in that order, pulls the result into structure, biome or dimension bounds, raises it
 * to the pre-evolution level and fits it to a per-species range. The parsed level maps and a spawn
 * counter live on the singleton object and are shared by every spawn. When the level changes, the
 * entity is healed and its moves are rebuilt for the new level.
 */
package com.github.zenrorel.cobbledlevels

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.Priority
import com.cobblemon.mod.common.api.events.CobblemonEvents
import com.cobblemon.mod.common.api.events.entity.SpawnEvent
import com.cobblemon.mod.common.api.moves.BenchedMove
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.Species
import com.cobblemon.mod.common.pokemon.evolution.variants.LevelUpEvolution
import com.cobblemon.mod.common.pokemon.requirements.LevelRequirement
import net.minecraft.core.BlockPos
import net.minecraft.core.registries.Registries
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

object LevelListener {

    /**
     * Kotlin initialises properties in declaration order, so this must stay above the maps that
     * are parsed from it.
     */
    private val config = ConfigLoader.loadConfig()

    /**
     * Keys are "namespace:path" ids and values are levels; getLevelMap drops malformed entries.
     */
    private val dimensionMinLevels = getLevelMap(config.DimensionMinLevel)
    private val dimensionMaxLevels = getLevelMap(config.DimensionMaxLevel)
    private val biomeMinLevels = getLevelMap(config.BiomeMinLevel)
    private val biomeMaxLevels = getLevelMap(config.BiomeMaxLevel)
    private val structureMinLevels = getLevelMap(config.StructureMinLevel)
    private val structureMaxLevels = getLevelMap(config.StructureMaxLevel)
    /**
     * Maps a species id to a (min, max) pair as written; scaleToBounds sorts the pair, so reversed
     * ranges still work.
     */
    private val speciesLevelRanges = getSpeciesLevelRanges(config.SpeciesLevelRanges)

    /**
     * The lower bound is inclusive and the upper is exclusive: with 5 and 50, raw levels 5 to 49
     * are scaled, while 4 and 50 are left alone.
     */
    private val minScalingLevel = config.General.StartScalingOnLvl
    private val maxScalingLevel = config.General.StopScalingOnLvl

    /**
     * Counts changed spawns toward ExclusionInterval across all spawns; it resets to 0 when a
     * spawn is excluded.
     */
    private var scaledAmount: Int = 0

    fun register() {
        CobblemonEvents.POKEMON_ENTITY_SPAWN.subscribe(Priority.HIGH, ::onPokemonSpawn)
    }

    fun onPokemonSpawn(event: SpawnEvent<*>) {
        val pokemonEntity = event.entity
        // Other entity types pass through untouched.
        if (pokemonEntity !is PokemonEntity) return

        val dimension = pokemonEntity.level().dimension().location().toString()
        if (dimension in config.General.DimensionBlacklist) return

        val pokemon = pokemonEntity.pokemon
        val rawLevel = pokemon.level
        var newLevel = rawLevel

        if (rawLevel < minScalingLevel || rawLevel >= maxScalingLevel) return
        if (pokemon.species.resourceIdentifier.toString() in config.General.ExcludedPokemon) return

        val pos = pokemonEntity.blockPosition()
        val serverLevel = pokemonEntity.level() as ServerLevel
        val structures = getStructuresAt(serverLevel, pos)
        // Null when the biome holder has no key; the map lookups below then return null.
        val biome = pokemonEntity.level().getBiome(pos).unwrapKey().map { it.location().toString() }.orElse(null)

        // When structures overlap, the lowest configured min and the highest configured max are
        // taken, which widens the range.
        val structureMinLevel = structures.mapNotNull { structureMinLevels[it] }.minOrNull()
        val structureMaxLevel = structures.mapNotNull { structureMaxLevels[it] }.maxOrNull()
        val biomeMinLevel = biomeMinLevels[biome]
        val biomeMaxLevel = biomeMaxLevels[biome]
        val dimensionMinLevel = dimensionMinLevels[dimension]
        val dimensionMaxLevel = dimensionMaxLevels[dimension]

        // Precedence is structure, then biome, then dimension, chosen separately for each end, so
        // the min may come from a biome while the max comes from a dimension.
        val minLevel = structureMinLevel ?: biomeMinLevel ?: dimensionMinLevel
        val maxLevel = structureMaxLevel ?: biomeMaxLevel ?: dimensionMaxLevel

        if (config.PartyScaling.Enabled) {
            // Searches Cobblemon's spawning zone distance plus 32 blocks; if no player is found,
            // party scaling is skipped.
            val serverPlayer = pokemonEntity.level().getNearestPlayer(pokemonEntity, Cobblemon.config.maximumSpawningZoneDistanceFromPlayer.toDouble()+32)
            if (serverPlayer is ServerPlayer) {
                val storedPokemons = Cobblemon.storage.getParty(serverPlayer)
                // Fainted members are ignored, and the list is sorted so the median can be read by
                // index.
                val membersLevels = storedPokemons.filter { !it.isFainted }.map { it.level }.sorted()

                if (membersLevels.isNotEmpty()) {
                    // Even-sized parties average the two middle levels with integer division: [10,
                    // 20, 30, 41] gives 25, while [10, 20, 30] gives 20.
                    val median = if (membersLevels.size % 2 == 0)
                        (membersLevels[membersLevels.size / 2 - 1] + membersLevels[membersLevels.size / 2]) / 2
                    else
                        membersLevels[membersLevels.size / 2]

                    val higherLevel = membersLevels.max()
                    val lowerLevel = membersLevels.min()
                    val spread = higherLevel - lowerLevel
                    // Example: a party of 20 to 30 with median 25 gives a spread of 10; with
                    // MinVariance 5 the bounds become 15 to 35, capped to 1 and the max level.
                    val variance = maxOf(config.PartyScaling.MinVariance, spread)
                    val lowerBound = (median - variance).coerceAtLeast(1)
                    val higherBound = (median + variance).coerceAtMost(Cobblemon.config.maxPokemonLevel)

                    // Matched case-insensitively; any value other than the two named biases uses
                    // the full range around the median.
                    val scaledLevel = when (config.PartyScaling.Bias.uppercase()) {
                        "ONLY_LOWER" -> scaleToBounds(newLevel, lowerBound, median)
                        "ONLY_HIGHER" -> scaleToBounds(newLevel, median, higherBound)
                        else -> scaleToBounds(newLevel, lowerBound, higherBound)
                    }

                    newLevel = if (config.General.OnlyScaleUpwards) {
                        maxOf(rawLevel, scaledLevel)
                    } else {
                        scaledLevel
                    }
                }
            }
        }

        if (config.DistanceScaling.Enabled) {
            val server = pokemonEntity.server
            // Uses the shared spawn point of the spawn's own dimension; if the server or level is
            // missing, distance scaling is skipped.
            val worldSpawnPos = server?.getLevel(pokemonEntity.level().dimension())?.sharedSpawnPos

            if (worldSpawnPos != null) {
                // Full 3D distance, so height differences count too.
                val distance = sqrt(
                    (pos.x - worldSpawnPos.x).toDouble().pow(2.0) +
                            (pos.y - worldSpawnPos.y).toDouble().pow(2.0) +
                            (pos.z - worldSpawnPos.z).toDouble().pow(2.0)
                )

                val scalingArea = config.DistanceScaling.ScalingArea
                // An area of 0 or less disables the area, so every spawn counts as inside and none
                // as outside.
                val isAreaEnabled = scalingArea > 0
                val outOfEnabledScalingArea = isAreaEnabled && distance > scalingArea
                val inEnabledScalingArea = !isAreaEnabled || distance <= scalingArea

                val maxDistanceLevel = config.DistanceScaling.MaxLevel
                val distanceLevel = calculateDistanceLevel(maxDistanceLevel, scalingArea, distance)

                val influence = config.DistanceScaling.Influence.coerceIn(0f, 1f)
                // A linear blend: level 20, distance level 40 and influence 0.25 give 20·0.75 +
                // 40·0.25 = 25.
                val betweenLevel = (newLevel * (1 - influence) + influence * distanceLevel).roundToInt()

                val maxScalingAreaLevel = if (isAreaEnabled)
                    // The curve's level at the area edge, which becomes the floor for locked
                    // spawns outside the area.
                    calculateDistanceLevel(maxDistanceLevel, scalingArea, scalingArea.toDouble())
                else maxDistanceLevel

                val isLocked = config.DistanceScaling.LockLevelAtMax
                val scaledLevel = if (config.General.OnlyScaleUpwards) maxOf(newLevel, betweenLevel) else betweenLevel

                // Outside an enabled area, a locked spawn gets at least the edge level, while an
                // unlocked one keeps its level. Inside, the blend applies, but a blend above
                // MaxLevel is cut to MaxLevel when locking is on.
                newLevel = when {
                    outOfEnabledScalingArea && isLocked -> maxOf(maxScalingAreaLevel, newLevel)
                    outOfEnabledScalingArea -> newLevel
                    inEnabledScalingArea -> {
                        if (betweenLevel > maxDistanceLevel) {
                            if (isLocked) maxDistanceLevel else scaledLevel
                        } else scaledLevel
                    }
                    else -> newLevel
                }.coerceIn(1, Cobblemon.config.maxPokemonLevel)
            }
        }

        if (config.DifficultyScaling.Enabled) {
            val effectiveDifficulty = serverLevel.getCurrentDifficultyAt(pos).effectiveDifficulty

            // Rises linearly from 1.0 at difficulty 0 to 1.675 at 6.75; difficulty 3.375 gives
            // 1.3375, which is then multiplied by DifficultyMultiplier and truncated.
            val multiplier = 1.0f + (effectiveDifficulty / 6.75f) * 0.675f
            newLevel = (newLevel * (multiplier * config.DifficultyScaling.DifficultyMultiplier)).toInt().coerceAtMost(Cobblemon.config.maxPokemonLevel)
        }

        if (config.DepthScaling.Enabled) {
            val startBlockHeight = config.DepthScaling.StartHeight
            val percentagePerBlock = config.DepthScaling.PercentagePerBlock
            val maxIncrease = config.DepthScaling.MaxIncrease

            // Zero at or above StartHeight. With StartHeight 64, y 14 and 0.01 per block, 50
            // blocks give +50% (capped at MaxIncrease), so level 20 becomes 30.
            val blocksBelow = max(0.0, (startBlockHeight - pos.y).toDouble())
            val levelIncreasePercentage  = min(blocksBelow * percentagePerBlock, maxIncrease)

            newLevel = (newLevel * (1 + levelIncreasePercentage)).toInt().coerceAtMost(Cobblemon.config.maxPokemonLevel)
        }

        // Only levels outside the bounds are moved. A min without a max uses the max Pokémon level
        // as the upper end, and a max without a min uses 1.
        if (minLevel != null && newLevel < minLevel) {
            newLevel = scaleToBiomeDimensionBounds(newLevel, minLevel, maxLevel ?: Cobblemon.config.maxPokemonLevel)
        }
        if (maxLevel != null && newLevel > maxLevel) {
            newLevel = scaleToBiomeDimensionBounds(newLevel, minLevel ?: 1, maxLevel)
        }

        if (config.General.RespectEvolutionStages) {
            // Keeps a spawn from sitting below the level at which its pre-evolution evolves into
            // it.
            val preEvoLevel = getPreEvolutionLevel(pokemon.species)
            if (preEvoLevel != null && newLevel < preEvoLevel) {
                newLevel = preEvoLevel
            }
        }

        // Applied last, so a species range overrides every earlier bound.
        speciesLevelRanges[pokemon.species.resourceIdentifier.toString()]?.let { (speciesMin, speciesMax) ->
            newLevel = scaleToBounds(newLevel, speciesMin, speciesMax)
        }

        // Unchanged levels skip the heal and the move rebuild entirely.
        if (newLevel != rawLevel) {
            if (config.General.ExclusionInterval <= 1) {
                // The level must be set before applyLevelChanges, because the moveset is rebuilt
                // from the Pokémon's current level.
                pokemon.level = newLevel
                applyLevelChanges(pokemonEntity, pokemon, rawLevel, newLevel)
            } else {
                // Every ExclusionInterval-th scaled spawn keeps its original level
                scaledAmount++
                if (scaledAmount >= config.General.ExclusionInterval) {
                    // With an interval of 3, the first two changed spawns are scaled and the third
                    // keeps its raw level; only changed spawns advance the count.
                    scaledAmount = 0
                    return
                }
                pokemon.level = newLevel
                applyLevelChanges(pokemonEntity, pokemon, rawLevel, newLevel)
            }
        }
    }

    /**
     * Looks through the pre-evolution's level-up evolutions for one whose result matches this
     * species by string, then returns the minLevel of its first level requirement. It returns null
     * if there is no pre-evolution, no matching evolution or no level requirement.
     */
    fun getPreEvolutionLevel(species: Species): Int? {
        val preEvoSpecies = species.preEvolution?.species
        return preEvoSpecies?.evolutions?.filterIsInstance<LevelUpEvolution>()?.find { it.result.species.toString() == species.toString()}?.requirements?.filterIsInstance<LevelRequirement>()?.firstOrNull()?.minLevel
    }

    /**
     * Maps an out-of-range level into [min, max] in proportion rather than clamping it. With range
     * 20–40, level 10 gives factor 0.5 and so 30. Above the range, the factor is the distance past
     * max over the gap up to the max Pokémon level: with a cap of 100, level 70 gives 30/60 and so
     * 30.
     */
    fun scaleToBounds(level: Int, minLevel: Int, maxLevel: Int): Int {
        val min = minOf(minLevel, maxLevel)
        val max = maxOf(minLevel, maxLevel)

        if (min == max) return min

        return when {
            level < min -> {
                val factor = level.toDouble() / min
                (min + factor * (max - min)).toInt().coerceIn(min, max)
            }

            level > max -> {
                val factor = (level - max).toDouble() / (Cobblemon.config.maxPokemonLevel - max)
                (min + factor * (max - min)).toInt().coerceIn(min, max)
            }

            else -> level
        }
    }

    /**
     * Works like scaleToBounds, but a level below min lands in [min, midpoint] and one above max
     * lands in [midpoint, max]. With 20–40, level 10 gives 20 + 0.5·10 = 25.
     */
    fun scaleToBiomeDimensionBounds(level: Int, minLevel: Int, maxLevel: Int): Int {
        val min = minOf(minLevel, maxLevel)
        val max = maxOf(minLevel, maxLevel)

        if (min == max) return min

        val midpoint = (min + max) / 2

        return when {
            level < min -> {
                val factor = level.toDouble() / min
                (min + factor * (midpoint - min)).toInt().coerceIn(min, midpoint)
            }
            level > max -> {
                val factor = (level - max).toDouble() / (Cobblemon.config.maxPokemonLevel - max)
                (midpoint + factor * (max - midpoint)).toInt().coerceIn(midpoint, max)
            }
            else -> level
        }
    }

    /**
     * Expects "namespace:path:level", e.g. "minecraft:plains:10" becomes "minecraft:plains" to 10.
     * Entries that do not have exactly three parts or an integer level are dropped, and toMap
     * keeps the last of any duplicate keys.
     */
    fun getLevelMap(entries: List<String>): Map<String, Int> {
        return entries.mapNotNull { entry ->
            val parts = entry.split(":").map { it.trim() }
            if (parts.size == 3) {
                val key = "${parts[0]}:${parts[1]}"
                val level = parts[2].toIntOrNull()
                if (level != null) key to level else null
            } else null
        }.toMap()
    }

    /**
     * Expects "namespace:path:min-max", e.g. "a:b:5-15" becomes (5, 15). A range that does not
     * split into exactly two integers drops the entry.
     */
    fun getSpeciesLevelRanges(entries: List<String>): Map<String, Pair<Int, Int>> {
        return entries.mapNotNull { entry ->
            val parts = entry.split(":").map { it.trim() }
            if (parts.size == 3) {
                val key = "${parts[0]}:${parts[1]}"
                val levelRange = parts[2].split("-").map { it.trim().toIntOrNull() }
                if (levelRange.size == 2) {
                    val minLevel = levelRange[0]
                    val maxLevel = levelRange[1]
                    if (minLevel != null && maxLevel != null) key to (minLevel to maxLevel) else null
                } else null
            } else null
        }.toMap()
    }

    /**
     * Returns the registry ids of the structures whose bounds contain pos; structures without a
     * registry key are skipped.
     */
    fun getStructuresAt(level: ServerLevel, pos: BlockPos): Set<String> {
        val structureRegistry = level.registryAccess().registryOrThrow(Registries.STRUCTURE)
        return level.structureManager().getAllStructuresAt(pos).keys
            .mapNotNull { structureRegistry.getKey(it)?.toString() }
            .toSet()
    }

    /**
     * Heals to full health and removes active moves that the form learns by the old level but not
     * by the new one. It then saves the remaining active moves plus the benched ones, recreated at
     * full PP, clears both lists and lets Cobblemon reinitialise the moveset for the new level.
     */
    fun applyLevelChanges(entity: PokemonEntity, pokemon: Pokemon, originalLevel: Int, finalLevel: Int) {
        entity.health = entity.maxHealth

        val previousLevelMoves = pokemon.form.moves.getLevelUpMovesUpTo(originalLevel)
        val currentLevelMoves = pokemon.form.moves.getLevelUpMovesUpTo(finalLevel)

        (previousLevelMoves - currentLevelMoves)
            .filter { oldMove -> pokemon.moveSet.any { it.template == oldMove } }
            .forEach { pokemon.unlearnMove(it) }

        val allMoves = pokemon.moveSet.getMoves() + pokemon.benchedMoves.map {
            val move = it.moveTemplate.create()
            move.currentPp = move.maxPp
            move
        }

        pokemon.moveSet.clear()
        pokemon.benchedMoves.clear()

        pokemon.initializeMoveset(config.General.PreferLatestMoves)

        // Any saved move that did not make it back into the active set is put on the bench, so it
        // is not lost.
        for (move in allMoves) {
            if (pokemon.moveSet.getMoves().none { it.template == move.template }) {
                pokemon.benchedMoves.add(BenchedMove(move.template, 0))
            }
        }

        // Moves picked by initializeMoveset are refilled to full PP.
        pokemon.moveSet.getMoves().forEach {
            it.currentPp = it.maxPp
        }
    }

    /**
     * Chooses a curve by ScalingType, matched case-insensitively, with linear as the fallback for
     * unknown values. Power example: LevelNearSpawn 5, max level 50, DistanceForMaxLevel 1000,
     * exponent 2 and distance 500 give 0.25, so 5 + 0.25·45 = 16.
     */
    private fun calculateDistanceLevel(maxDistanceLevel: Int, scalingArea: Int, dist: Double): Int {
        return when (config.DistanceScaling.ScalingType.uppercase()) {
            "POWER_SCALING" -> {
                val maxDist = config.DistanceScaling.POWER_SCALING.DistanceForMaxLevel.coerceAtLeast(1)
                val exponent = config.DistanceScaling.POWER_SCALING.Exponent
                val ratio = (dist / maxDist).coerceIn(0.0, 1.0)
                (config.DistanceScaling.LevelNearSpawn + ratio.pow(exponent.toDouble()) *
                        (maxDistanceLevel - config.DistanceScaling.LevelNearSpawn)).toInt()
            }
            "LOG_SCALING" -> {
                val baseDistance = config.DistanceScaling.LOG_SCALING.BaseDistance.coerceAtLeast(1)
                // Reaches maxDistanceLevel exactly at the edge of the scaling area, or at
                // BaseDistance when the area is disabled, and keeps growing slowly beyond it.
                val level = config.DistanceScaling.LevelNearSpawn + (ln(1 + dist / baseDistance) /
                        ln(1 + (if (scalingArea > 0) scalingArea else baseDistance).toDouble() / baseDistance)) * (maxDistanceLevel - config.DistanceScaling.LevelNearSpawn)
                level.toInt()
            }
            else -> {
                // Linear example: distance 1000 with 100 per increase gives 10 steps. With
                // LevelNearSpawn 5, 0.1 per step and 1 flat level per step, the result is 5 + 5 +
                // 10 = 20, with no cap applied here.
                val increaseTimes = dist / config.DistanceScaling.LINEAR_SCALING.DistancePerIncrease
                val percentageBoost = (config.DistanceScaling.LevelNearSpawn * config.DistanceScaling.LINEAR_SCALING.PercentagePerDistance * increaseTimes).toInt()
                val flatBoost = floor(increaseTimes * config.DistanceScaling.LINEAR_SCALING.LevelPerDistance).toInt()

                config.DistanceScaling.LevelNearSpawn + percentageBoost + flatBoost
            }
        }
    }
}
