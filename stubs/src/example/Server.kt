// Example server, not part of the mod: it loads the mod as NeoForge does, builds a world from key=value
// arguments and spawns Pokémon in it as Cobblemon does, then prints what spawned. See README.md.
package example

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.events.CobblemonEvents
import com.cobblemon.mod.common.api.events.entity.SpawnEvent
import com.cobblemon.mod.common.api.moves.MoveTemplate
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.PreEvolution
import com.cobblemon.mod.common.pokemon.Species
import com.cobblemon.mod.common.pokemon.evolution.variants.LevelUpEvolution
import com.cobblemon.mod.common.pokemon.evolution.variants.PokemonProperties
import com.cobblemon.mod.common.pokemon.requirements.LevelRequirement
import com.github.zenrorel.cobbledlevels.CobbledLevels
import net.minecraft.core.BlockPos
import net.minecraft.core.registries.Registries
import net.minecraft.resources.ResourceKey
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.BoundingBox
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.server.level.Structure

fun main(args: Array<String>) {
    System.setProperty("log4j2.level", "INFO")
    val options = args.associate { it.substringBefore('=') to it.substringAfter('=') }
    CobbledLevels() // as NeoForge constructs the class annotated @Mod
    repeat(options["count"]?.toInt() ?: 1) {
        var rawLevel = 0
        val entity = spawn(options) { rawLevel = it.pokemon.level }
        val pokemon = entity.pokemon
        println("${pokemon.species.resourceIdentifier}: raw level $rawLevel, level ${pokemon.level}, health ${entity.health}/${entity.maxHealth}")
        println("  moves: ${pokemon.moveSet.joinToString { "${it.template} ${it.currentPp}/${it.maxPp}" }}")
        println("  benched: ${pokemon.benchedMoves.joinToString { it.moveTemplate.toString() }}")
    }
}

/** Builds the world that [options] describe and spawns the Pokémon there; [beforeSpawn] sees it before the event is posted. */
fun spawn(options: Map<String, String>, beforeSpawn: (PokemonEntity) -> Unit = {}): PokemonEntity {
    fun option(key: String, default: String) = options[key] ?: default
    fun list(key: String, default: String) = option(key, default).split(",").map { it.trim() }.filter { it.isNotEmpty() }
    fun pos(key: String, default: String) = list(key, default).map { it.toInt() }.let { BlockPos(it[0], it[1], it[2]) }
    fun id(key: String, default: String) = ResourceLocation.parse(option(key, default))

    val server = MinecraftServer()
    // The world gets one biome and one local difficulty for every position, while in Minecraft
    // both vary with the position asked about.
    val level = ServerLevel(server, ResourceKey(id("dimension", "minecraft:overworld")), ResourceKey(id("biome", "minecraft:plains")),
        pos("worldspawn", "0,64,0"), option("difficulty", "0").toFloat())
    val at = pos("pos", "0,64,0")
    val box = BoundingBox(BlockPos(at.x - 16, at.y - 16, at.z - 16), BlockPos(at.x + 16, at.y + 16, at.z + 16))
    val structures = server.registryAccess.registryOrThrow(Registries.STRUCTURE)
    // Each named structure gets a cube reaching 16 blocks from the spawn position on every axis,
    // unlike Minecraft, where structure boxes come from world generation.
    list("structures", "").forEach { level.structureManager().starts += structures.register(ResourceLocation.parse(it), Structure()) to box }

    val preEvolution = option("preevolution", "cobblemon:charmander").takeIf { it.isNotEmpty() }?.let { Species(ResourceLocation.parse(it)) }
    val species = Species(id("species", "cobblemon:charmeleon"), preEvolution?.let(::PreEvolution))
    preEvolution?.evolutions?.add(LevelUpEvolution(PokemonProperties(species.toString()), setOf(LevelRequirement(option("evolvesat", "16").toInt()))))
    for (entry in list("learnset", "1:scratch,1:growl,4:ember,8:smokescreen,12:dragon_breath,17:fire_fang,24:slash,30:flamethrower")) {
        val (moveLevel, name) = entry.split(":")
        species.standardForm.moves.levelUpMoves.getOrPut(moveLevel.toInt()) { mutableListOf() } += MoveTemplate(name, 20)
    }

    val player = ServerPlayer(level, pos("player", "0,64,10"))
    level.players += player
    // A level ending in f is a fainted member
    Cobblemon.storage.getParty(player) += list("party", "20,25,30").map { Pokemon(species, it.removeSuffix("f").toInt(), it.endsWith("f")) }

    val entity = PokemonEntity(level, at, Pokemon(species, option("level", "10").toInt()).apply { initializeMoveset(true) })
    beforeSpawn(entity)
    CobblemonEvents.POKEMON_ENTITY_SPAWN.post(SpawnEvent(entity))
    return entity
}
