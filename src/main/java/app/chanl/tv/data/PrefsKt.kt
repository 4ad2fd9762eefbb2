@file:JvmName("PrefsKt")

package app.chanl.tv.data

/** The size-limit tiers in GB, 0 (no limit) first. */
val sizeLimits = listOf(0, 20, 8, 4)
