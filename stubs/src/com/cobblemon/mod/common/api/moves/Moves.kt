// Stand-in for Cobblemon's moves, provided by the host server.
package com.cobblemon.mod.common.api.moves

import java.util.TreeMap

class MoveTemplate(val name: String, val pp: Int) {
    fun create() = Move(this)

    override fun toString() = name
}

class Move(val template: MoveTemplate) {
    val maxPp = template.pp
    var currentPp = maxPp
}

data class BenchedMove(val moveTemplate: MoveTemplate, val ppRaisedStages: Int)

class MoveSet : Iterable<Move> {
    private val slots = mutableListOf<Move>()

    fun getMoves() = slots.toList()

    fun add(move: Move) = slots.add(move)

    fun remove(template: MoveTemplate) = slots.removeIf { it.template == template }

    fun clear() = slots.clear()

    override fun iterator() = getMoves().iterator()
}

/** The moves a form learns, by the level that teaches them. */
class Learnset {
    val levelUpMoves = TreeMap<Int, MutableList<MoveTemplate>>()

    fun getLevelUpMovesUpTo(level: Int) = levelUpMoves.headMap(level, true).values.flatten().toSet()
}
