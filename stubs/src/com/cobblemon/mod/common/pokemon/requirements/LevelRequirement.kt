// Stand-in for Cobblemon's level requirement of an evolution, provided by the host server.
package com.cobblemon.mod.common.pokemon.requirements

class LevelRequirement(val minLevel: Int)
