// Stand-in for Cobblemon's Pokémon entity, provided by the host server.
package com.cobblemon.mod.common.entity.pokemon

import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity

class PokemonEntity(level: ServerLevel, position: BlockPos, val pokemon: Pokemon) : Entity(level, position) {
    /** The HP stat of a species with base HP 50 at the Pokémon's level. */
    val maxHealth get() = 2F * pokemon.level + 10
    var health = maxHealth
}
