// Stand-in for Cobblemon's events, provided by the host server.
package com.cobblemon.mod.common.api.events

import com.cobblemon.mod.common.api.Priority
import com.cobblemon.mod.common.api.events.entity.SpawnEvent
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity

object CobblemonEvents {
    val POKEMON_ENTITY_SPAWN = EventObservable<SpawnEvent<PokemonEntity>>()
}

/** Hands each posted event to every subscriber; with one priority here, in the order they subscribed. */
class EventObservable<T> {
    private val subscribers = mutableListOf<(T) -> Unit>()

    fun subscribe(priority: Priority, handler: (T) -> Unit) {
        subscribers += handler
    }

    fun post(event: T) = subscribers.forEach { it(event) }
}
