// Stand-in for Minecraft's registry keys, provided by the host server.
package net.minecraft.core.registries

import net.minecraft.core.Registry
import net.minecraft.resources.ResourceKey
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.Structure

object Registries {
    val STRUCTURE = ResourceKey<Registry<Structure>>(ResourceLocation("minecraft", "worldgen/structure"))
}
