// Stand-in for Minecraft's resource ids, provided by the host server.
package net.minecraft.resources

data class ResourceLocation(val namespace: String, val path: String) {
    override fun toString() = "$namespace:$path"

    companion object {
        fun parse(id: String) = ResourceLocation(id.substringBefore(':', "minecraft"), id.substringAfter(':'))
    }
}

/** The key of an entry of type [T] in a registry: a dimension, a biome, a registry itself. */
data class ResourceKey<T>(private val location: ResourceLocation) {
    fun location() = location
}
