// Stand-in for NeoForge, the host that loads the mod: it constructs the class that carries this annotation.
package net.neoforged.fml.common

annotation class Mod(val value: String)
