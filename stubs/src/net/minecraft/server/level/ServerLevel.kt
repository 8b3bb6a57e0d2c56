// Stand-in for a Minecraft server world and what it hands out, provided by the host server. One biome and
// one local difficulty cover the whole world.
package net.minecraft.server.level

import net.minecraft.core.BlockPos
import net.minecraft.core.Holder
import net.minecraft.resources.ResourceKey
import net.minecraft.server.MinecraftServer
import net.minecraft.world.entity.Entity

class ServerLevel(
    val server: MinecraftServer,
    private val dimension: ResourceKey<ServerLevel>,
    private val biome: ResourceKey<Biome>,
    val sharedSpawnPos: BlockPos,
    private val effectiveDifficulty: Float,
) {
    val players = mutableListOf<ServerPlayer>()
    private val structureManager = StructureManager()

    init {
        server.levels[dimension] = this
    }

    fun dimension() = dimension

    fun registryAccess() = server.registryAccess

    fun structureManager() = structureManager

    fun getBiome(pos: BlockPos) = Holder(biome)

    fun getCurrentDifficultyAt(pos: BlockPos) = DifficultyInstance(effectiveDifficulty)

    /** The nearest player within [distance] blocks of [entity], or null. */
    fun getNearestPlayer(entity: Entity, distance: Double): ServerPlayer? {
        val from = entity.blockPosition()
        return players.minByOrNull { it.blockPosition().distSqr(from) }?.takeIf { it.blockPosition().distSqr(from) <= distance * distance }
    }
}

class ServerPlayer(level: ServerLevel, position: BlockPos) : Entity(level, position)

class Biome

class Structure

class DifficultyInstance(val effectiveDifficulty: Float)

class BoundingBox(private val min: BlockPos, private val max: BlockPos) {
    fun isInside(pos: BlockPos) = pos.x in min.x..max.x && pos.y in min.y..max.y && pos.z in min.z..max.z
}

/** The structures placed in a world, each with its box. */
class StructureManager {
    val starts = mutableListOf<Pair<Structure, BoundingBox>>()

    fun getAllStructuresAt(pos: BlockPos) = starts.filter { it.second.isInside(pos) }.toMap()
}
