// Stand-in for Cobblemon's spawn event, provided by the host server.
package com.cobblemon.mod.common.api.events.entity

import net.minecraft.world.entity.Entity

class SpawnEvent<T : Entity>(val entity: T)
