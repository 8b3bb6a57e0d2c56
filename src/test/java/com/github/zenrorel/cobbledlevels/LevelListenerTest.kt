/*
 * Checks the level listener end to end. Each test sets flags on the mod's live config, spawns
 * through the example server's spawn function with key=value options, and asserts the resulting
 * level, or in one test the health and moves as well. Two tests call LevelListener's bound and
 * parsing helpers directly. The companion writes the file before constructing the mod, so the
 * mod's load reads these bounds. defaults() swaps in fresh scaling groups before every test but
 * never touches the level lists, so the nether, basalt deltas, fortress, bastion and onix entries
 * apply throughout, and only spawns in those places or of that species meet them.
 */
package com.github.zenrorel.cobbledlevels

import com.google.gson.Gson
import com.google.gson.JsonParser
import example.spawn
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.io.File

/**
 * Starts the mod with a cut-down config of its own, then spawns through the example server's world.
 * The scaling window and the level maps are read once, from the file; each test sets the flags it needs
 * on the loaded config.
 */
class LevelListenerTest {
    companion object {
        /**
         * Mixes valid bounds with an entry whose level is not a number, one with too few parts,
         * and a reversed species range, 40-30. The narrowed window, 2 to 90, is what the spawn
         * gate test probes.
         */
        private const val CONFIG = """{
            "General": { "StartScalingOnLvl": 2, "StopScalingOnLvl": 90 },
            "DimensionMinLevel": ["minecraft:the_nether:40", "minecraft:the_nether:oops", "broken"],
            "DimensionMaxLevel": ["minecraft:the_nether:60"],
            "BiomeMinLevel": ["minecraft:basalt_deltas:50"],
            "BiomeMaxLevel": ["minecraft:basalt_deltas:55"],
            "StructureMinLevel": ["minecraft:fortress:70", "minecraft:bastion:65"],
            "StructureMaxLevel": ["minecraft:fortress:80", "minecraft:bastion:75"],
            "SpeciesLevelRanges": ["cobblemon:onix:40-30"]
        }"""

        @JvmStatic
        @BeforeAll
        fun start() {
            File("config").mkdirs()
            File("config/cobbledlevels.json").writeText(CONFIG)
            // Constructing the mod loads the file, so the file must be written first. The same
            // load writes the full config back, which the first test reads.
            CobbledLevels()
        }
    }

    private val config get() = CobbledLevels.config

    @BeforeEach
    fun defaults() {
        val defaults = CobbledLevelsConfig()
        // Evolution stages and party scaling start off, so a spawn keeps its raw level unless a
        // test switches a rule on.
        config.General = defaults.General.apply { RespectEvolutionStages = false }
        config.PartyScaling = defaults.PartyScaling.apply { Enabled = false }
        config.DistanceScaling = defaults.DistanceScaling
        config.DifficultyScaling = defaults.DifficultyScaling
        config.DepthScaling = defaults.DepthScaling
    }

    /**
     * Options left out take spawn's defaults: a level 10 charmeleon at 0,64,0 in overworld plains,
     * a party of 20,25,30 and a player at 0,64,10.
     */
    private fun level(vararg options: Pair<String, String>) = spawn(mapOf(*options)).pokemon.level

    /** Party scaling with one member at 50 and no band moves every scaled spawn to 50. */
    private fun scaleEverySpawnTo50() {
        config.PartyScaling.Enabled = true
        config.PartyScaling.MinVariance = 0
    }

    @Test
    fun cutDownConfigKeepsItsValuesAndGainsTheRest() {
        val written = JsonParser.parseString(File("config/cobbledlevels.json").readText()).asJsonObject
        val defaults = Gson().toJsonTree(CobbledLevelsConfig()).asJsonObject
        val general = written.getAsJsonObject("General")
        // The load rewrote the file. The given value survives, General gains every default key,
        // DepthScaling, absent from the file, is written in full, and the reversed species range
        // stays as written.
        assertEquals(90, general["StopScalingOnLvl"].asInt)
        assertEquals(defaults.getAsJsonObject("General").keySet(), general.keySet())
        assertEquals(defaults["DepthScaling"], written["DepthScaling"])
        assertEquals(listOf("cobblemon:onix:40-30"), written["SpeciesLevelRanges"].asJsonArray.map { it.asString })
    }

    @Test
    fun spawnGateLeavesExcludedSpawnsAlone() {
        scaleEverySpawnTo50()
        assertEquals(50, level("level" to "10", "party" to "50"))
        // Levels 1 and 90 fall outside the window, one below StartScalingOnLvl 2 and the other at
        // the exclusive StopScalingOnLvl 90, so they stay as spawned while 2 and 89 move to 50.
        assertEquals(listOf(1, 50, 50, 90), listOf(1, 2, 89, 90).map { level("level" to "$it", "party" to "50") })
        config.General.DimensionBlacklist = listOf("minecraft:the_end")
        assertEquals(10, level("level" to "10", "party" to "50", "dimension" to "minecraft:the_end"))
        config.General.ExcludedPokemon = listOf("cobblemon:charmeleon")
        // The excluded species is the default charmeleon, so even this overworld spawn stays at
        // 10.
        assertEquals(10, level("level" to "10", "party" to "50"))
    }

    @Test
    fun partyScalingFollowsTheNearestPlayersParty() {
        config.PartyScaling.Enabled = true
        // Standing members 20 and 40: median 30, band 10..50
        val party = arrayOf("party" to "20,40,50f", "player" to "0,64,112")
        // The expected numbers fit a level below the band landing level/minimum of the way up it:
        // 5/10 of the way up 10..50 gives 30, and with ONLY_HIGHER, 5/30 of the way up 30..50
        // gives 33.
        assertEquals(30, level("level" to "5", *party))
        config.PartyScaling.Bias = "ONLY_HIGHER"
        assertEquals(33, level("level" to "5", *party))
        config.PartyScaling.Bias = "ONLY_LOWER"
        assertEquals(12, level("level" to "40", *party))
        config.General.OnlyScaleUpwards = true
        // Lowering 40 to 12 would go down, so OnlyScaleUpwards keeps 40.
        assertEquals(40, level("level" to "40", *party))
        config.PartyScaling.Bias = "BOTH"
        // MinVariance keeps a band of 25..35 around equal levels
        assertEquals(27, level("level" to "5", "party" to "30,30"))
        // With every member fainted, no party counts and the level stays 5.
        assertEquals(5, level("level" to "5", "party" to "20f,40f"))
        // One block farther, at 113, the player is out of reach and no party applies.
        assertEquals(5, level("level" to "5", "party" to "20,40", "player" to "0,64,113"))
    }

    @Test
    fun distanceScalingBlendsTheLevelOfTheDistanceFromWorldSpawn() {
        config.DistanceScaling.Enabled = true
        config.DistanceScaling.Influence = 1f
        // 1000 blocks from spawn: 5 + 5 * 0.1 * 10 + 10 = 20
        val far = arrayOf("level" to "10", "worldspawn" to "0,64,0", "pos" to "600,-736,0")
        assertEquals(20, level(*far))
        config.DistanceScaling.Influence = 0.5f
        assertEquals(15, level(*far))
        config.DistanceScaling.Influence = 1f
        config.DistanceScaling.MaxLevel = 15
        assertEquals(15, level(*far))
        config.DistanceScaling.LockLevelAtMax = false
        // With LockLevelAtMax off, MaxLevel 15 no longer holds the result back, and it is 20
        // again.
        assertEquals(20, level(*far))
        config.DistanceScaling.MaxLevel = 100
        config.DistanceScaling.ScalingArea = 800
        // At 1000 blocks the spawn lies past the 800-block area, so, unlocked, it keeps its raw
        // 10.
        assertEquals(10, level(*far))
        config.DistanceScaling.LockLevelAtMax = true
        // The level at the edge, 800 blocks: 5 + 4 + 8
        assertEquals(17, level(*far))
    }

    @Test
    fun difficultyScalingMultipliesByTheLocalDifficulty() {
        config.DifficultyScaling.Enabled = true
        // 6.75 is the highest local difficulty Minecraft gives, and it lifts 20 to 33.
        assertEquals(33, level("level" to "20", "difficulty" to "6.75"))
        // Lifted past 100, the maximum level in Cobblemon's config, 80 ends at 100.
        assertEquals(100, level("level" to "80", "difficulty" to "6.75"))
        config.DifficultyScaling.DifficultyMultiplier = 1.5
        // At difficulty 0 the result is 20 × 1.5 = 30.
        assertEquals(30, level("level" to "20", "difficulty" to "0"))
    }

    @Test
    fun depthScalingRaisesSpawnsBelowStartHeight() {
        config.DepthScaling.Enabled = true
        assertEquals(20, level("level" to "20", "pos" to "0,10,0"))
        // 40 blocks below at 0.005 per block adds 0.2, so 20 × 1.2 = 24.
        assertEquals(24, level("level" to "20", "pos" to "0,-40,0"))
        // 200 blocks would add 1.0, but MaxIncrease caps it at 0.5, so 20 × 1.5 = 30.
        assertEquals(30, level("level" to "20", "pos" to "0,-200,0"))
    }

    @Test
    fun structureBoundsOverBiomeOverDimension() {
        val nether = arrayOf("level" to "10", "dimension" to "minecraft:the_nether")
        // The nether bounds are 40..60. The entry ending in oops and the one reading broken are
        // skipped rather than failing the load.
        assertEquals(42, level(*nether))
        assertEquals(50, level(*nether, "biome" to "minecraft:basalt_deltas"))
        val structures = arrayOf(*nether, "biome" to "minecraft:basalt_deltas", "structures" to "minecraft:fortress,minecraft:bastion")
        // Lowest minimum 65 and highest maximum 80 of the two
        assertEquals(66, level(*structures))
        // mapOf keeps the last pair for a repeated key, so this spawn starts at 85 and comes down
        // to 74.
        assertEquals(74, level(*structures, "level" to "85"))
    }

    @Test
    fun evolutionStageRaisesToThePreEvolutionsLevel() {
        config.General.RespectEvolutionStages = true
        // Raised to 16, the level at which the pre-evolution charmander evolves.
        assertEquals(16, level("level" to "10", "preevolution" to "cobblemon:charmander", "evolvesat" to "16"))
        assertEquals(20, level("level" to "20", "preevolution" to "cobblemon:charmander", "evolvesat" to "16"))
    }

    @Test
    fun speciesLevelRangeAppliesReversed() {
        // The reversed 40-30 range still bounds onix to 30..40, lifting 10 to 33.
        assertEquals(33, level("level" to "10", "species" to "cobblemon:onix"))
        assertEquals(35, level("level" to "35", "species" to "cobblemon:onix"))
    }

    @Test
    fun exclusionIntervalKeepsEveryNthScaledSpawn() {
        scaleEverySpawnTo50()
        config.General.ExclusionInterval = 3
        // With interval 3, the third and sixth scaled spawns keep their raw 10.
        assertEquals(listOf(50, 50, 10, 50, 50, 10), (1..6).map { level("level" to "10", "party" to "50") })
    }

    @Test
    fun newLevelIsAppliedToHealthAndMoves() {
        scaleEverySpawnTo50()
        // Sets every PP to 0 before the event, so PP of 20 afterwards can only come from the spawn
        // handling.
        val drained = { options: Map<String, String> -> spawn(options) { e -> e.pokemon.moveSet.forEach { it.currentPp = 0 } } }
        val raised = drained(mapOf("level" to "10", "party" to "30"))
        assertEquals(30, raised.pokemon.level)
        // 70 is full HP at level 30 in this setup, 2 × 30 + 10, up from 30 at level 10.
        assertEquals(70f, raised.health)
        // The latest four moves learnt by level 30 fill the moveset, and the four it had are
        // benched.
        assertEquals(listOf("dragon_breath", "fire_fang", "slash", "flamethrower"), raised.pokemon.moveSet.map { it.template.name })
        assertEquals(listOf(20, 20, 20, 20), raised.pokemon.moveSet.map { it.currentPp })
        assertEquals(listOf("scratch", "growl", "ember", "smokescreen"), raised.pokemon.benchedMoves.map { it.moveTemplate.name })

        // Moves above the lowered level are dropped, not benched
        val lowered = drained(mapOf("level" to "30", "party" to "10"))
        // 30 is full HP at level 10, 2 × 10 + 10.
        assertEquals(30f, lowered.health)
        assertEquals(listOf("scratch", "growl", "ember", "smokescreen"), lowered.pokemon.moveSet.map { it.template.name })
        assertEquals(emptyList<Any>(), lowered.pokemon.benchedMoves)
    }

    @Test
    fun boundsScaling() {
        with(LevelListener) {
            // Reversed bounds, 20 and 10, give the same 15 as 10 and 20, and equal bounds give
            // that one value.
            assertEquals(listOf(15, 11, 15, 15, 7), listOf(scaleToBounds(5, 10, 20), scaleToBounds(30, 10, 20), scaleToBounds(15, 10, 20), scaleToBounds(5, 20, 10), scaleToBounds(5, 7, 7)))
            assertEquals(
                listOf(15, 25, 20, 15, 7),
                listOf(scaleToBiomeDimensionBounds(5, 10, 30), scaleToBiomeDimensionBounds(65, 10, 30), scaleToBiomeDimensionBounds(20, 10, 30), scaleToBiomeDimensionBounds(5, 30, 10), scaleToBiomeDimensionBounds(5, 7, 7)),
            )
        }
    }

    @Test
    fun levelEntriesDropMalformedAndKeepTheLastDuplicate() {
        // The later a:b entry wins. Entries without exactly three parts, or with a level that is
        // not a number, are dropped, and spaces around the parts are trimmed.
        assertEquals(mapOf("a:b" to 7, "j:k" to 9), LevelListener.getLevelMap(listOf("a:b:5", "a:b:7", "c:d:x", "e:f", "g:h:i:3", " j : k : 9 ")))
        // A range is kept as written even when reversed. Entries with no dash, a non-number bound
        // or two dashes are dropped.
        assertEquals(mapOf("a:b" to (10 to 3)), LevelListener.getSpeciesLevelRanges(listOf("a:b:1-5", "a:b:10-3", "c:d:5", "e:f:x-2", "g:h:1-2-3")))
    }

    @Test
    fun distanceFormulasAtTheEdgeOfTheScalingArea() {
        config.DistanceScaling.apply { Enabled = true; Influence = 1f; ScalingArea = 1000; MaxLevel = 50 }
        val edge = arrayOf("level" to "10", "pos" to "1000,64,0")
        assertEquals(20, level(*edge))
        config.DistanceScaling.ScalingType = "POWER_SCALING"
        config.DistanceScaling.POWER_SCALING.DistanceForMaxLevel = 2000
        // Half of DistanceForMaxLevel, squared: 5 + 0.25 * 45
        assertEquals(16, level(*edge))
        config.DistanceScaling.ScalingType = "LOG_SCALING"
        assertEquals(50, level(*edge))
        // With no area, BaseDistance 500 takes the edge's place: 5 + log2(1.5) * 45
        config.DistanceScaling.ScalingArea = 0
        assertEquals(31, level("level" to "10", "pos" to "250,64,0"))
    }
}
