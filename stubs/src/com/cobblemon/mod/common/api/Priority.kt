// Stand-in for Cobblemon's event priorities, provided by the host server.
package com.cobblemon.mod.common.api

enum class Priority { HIGH }
