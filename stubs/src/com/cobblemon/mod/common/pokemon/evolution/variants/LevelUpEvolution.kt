// Stand-in for Cobblemon's level-up evolution, provided by the host server.
package com.cobblemon.mod.common.pokemon.evolution.variants

class LevelUpEvolution(val result: PokemonProperties, val requirements: Set<Any>)

/** What an evolution turns into, by species name. */
class PokemonProperties(val species: String?)
