// Stand-in for Minecraft's entity, provided by the host server.
package net.minecraft.world.entity

import net.minecraft.core.BlockPos
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerLevel

open class Entity(private val level: ServerLevel, private val position: BlockPos) {
    val server: MinecraftServer? get() = level.server

    fun level() = level

    fun blockPosition() = position
}
