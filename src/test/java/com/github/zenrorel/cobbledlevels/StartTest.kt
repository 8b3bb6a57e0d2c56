package com.github.zenrorel.cobbledlevels

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import example.spawn
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File

/** Starts the mod as NeoForge does, in an empty folder. */
class StartTest {
    @Test
    fun firstStartWritesTheDefaultConfigAndScalesASpawn() {
        File("config").deleteRecursively()
        CobbledLevels()

        assertEquals(GsonBuilder().setPrettyPrinting().create().toJson(CobbledLevelsConfig()), File("config/cobbledlevels.json").readText())
        // Party scaling is on by default: median 25, band 15..35, and level 10 lies 2/3 of the way to 15
        assertEquals(28, spawn(mapOf("level" to "10", "party" to "20,25,30")).pokemon.level)
    }

    @Test
    fun aFileWithASyntaxErrorGivesTheDefaultsAndIsKept() {
        val cached = ConfigLoader::class.java.getDeclaredField("config").apply { isAccessible = true }
        cached.set(null, null)
        val broken = "{ \"General\": { \"StartScalingOnLvl\": 2, }"
        File("config").mkdirs()
        File("config/cobbledlevels.json").writeText(broken)

        assertEquals(Gson().toJson(CobbledLevelsConfig()), Gson().toJson(ConfigLoader.loadConfig()))
        assertEquals(broken, File("config/cobbledlevels.json").readText())
        cached.set(null, null)
    }
}
