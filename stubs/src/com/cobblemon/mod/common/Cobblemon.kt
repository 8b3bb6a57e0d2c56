// Stand-in for the Cobblemon mod, provided by the host server: its config and the players' parties.
package com.cobblemon.mod.common

import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.server.level.ServerPlayer

object Cobblemon {
    val config = CobblemonConfig()
    val storage = PokemonStoreManager()
}

class CobblemonConfig {
    val maximumSpawningZoneDistanceFromPlayer = 80F
    val maxPokemonLevel = 100
}

class PokemonStoreManager {
    private val parties = HashMap<ServerPlayer, MutableList<Pokemon>>()

    fun getParty(player: ServerPlayer) = parties.getOrPut(player) { mutableListOf() }
}
