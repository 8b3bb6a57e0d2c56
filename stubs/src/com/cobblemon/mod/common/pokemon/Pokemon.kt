// Stand-in for Cobblemon's Pokémon and species, provided by the host server.
package com.cobblemon.mod.common.pokemon

import com.cobblemon.mod.common.api.moves.BenchedMove
import com.cobblemon.mod.common.api.moves.Learnset
import com.cobblemon.mod.common.api.moves.MoveSet
import com.cobblemon.mod.common.api.moves.MoveTemplate
import net.minecraft.resources.ResourceLocation

class Pokemon(val species: Species, var level: Int, val isFainted: Boolean = false) {
    val form get() = species.standardForm
    val moveSet = MoveSet()
    val benchedMoves = mutableListOf<BenchedMove>()

    fun unlearnMove(template: MoveTemplate) {
        moveSet.remove(template)
        benchedMoves.removeIf { it.moveTemplate == template }
    }

    /** Fills the moveset with up to four of the moves the level allows: the latest ones, or any when not asked. */
    fun initializeMoveset(preferLatest: Boolean) {
        val allowed = form.moves.getLevelUpMovesUpTo(level).toList()
        moveSet.clear()
        (if (preferLatest) allowed.takeLast(4) else allowed.shuffled().take(4)).forEach { moveSet.add(it.create()) }
    }
}

class Species(val resourceIdentifier: ResourceLocation, val preEvolution: PreEvolution? = null) {
    val standardForm = FormData(Learnset())
    val evolutions = mutableSetOf<Any>()

    override fun toString() = resourceIdentifier.path
}

class FormData(val moves: Learnset)

class PreEvolution(val species: Species)
