/*
 * Serves as the NeoForge mod entry point; companion initialization logs, loads the config, then
 * registers LevelListener, in that order.
 */
package com.github.zenrorel.cobbledlevels

import net.neoforged.fml.common.Mod
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

@Mod("cobbledlevels")
class CobbledLevels {
    companion object {
        const val MOD_ID = "cobbledlevels"
        val LOGGER: Logger = LogManager.getLogger()
        /**
         * Has no initializer; the companion init block below assigns it.
         */
        var config: CobbledLevelsConfig

        init {
            LOGGER.info("CobbledLevels initialized")
            config = ConfigLoader.loadConfig()
            LevelListener.register()
        }
    }
}
