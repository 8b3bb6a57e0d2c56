// Stand-in for Minecraft's core types, provided by the host server.
package net.minecraft.core

import net.minecraft.core.registries.Registries
import net.minecraft.resources.ResourceKey
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.Structure
import java.util.Optional

data class BlockPos(val x: Int, val y: Int, val z: Int) {
    fun distSqr(other: BlockPos) =
        (x - other.x).toDouble().let { it * it } + (y - other.y).toDouble().let { it * it } + (z - other.z).toDouble().let { it * it }
}

class Holder<T>(private val key: ResourceKey<T>) {
    fun unwrapKey(): Optional<ResourceKey<T>> = Optional.of(key)
}

class Registry<T> {
    private val keys = HashMap<T, ResourceLocation>()

    fun register(id: ResourceLocation, value: T) = value.also { keys[it] = id }

    fun getKey(value: T) = keys[value]
}

/** The server's registries. */
class RegistryAccess {
    /**
     * Only the structure registry exists in this stub, so any other key throws, unlike Minecraft,
     * whose server holds many registries.
     */
    private val registries = mapOf<ResourceKey<*>, Registry<*>>(Registries.STRUCTURE to Registry<Structure>())

    @Suppress("UNCHECKED_CAST")
    fun <T> registryOrThrow(key: ResourceKey<out Registry<T>>) =
        registries[key] as Registry<T>? ?: throw IllegalStateException("Missing registry: ${key.location()}")
}
