// Stand-in for the Minecraft server, the host: it holds the registries and one level per dimension.
package net.minecraft.server

import net.minecraft.core.RegistryAccess
import net.minecraft.resources.ResourceKey
import net.minecraft.server.level.ServerLevel

class MinecraftServer {
    val registryAccess = RegistryAccess()
    val levels = HashMap<ResourceKey<ServerLevel>, ServerLevel>()

    fun getLevel(dimension: ResourceKey<ServerLevel>) = levels[dimension]
}
