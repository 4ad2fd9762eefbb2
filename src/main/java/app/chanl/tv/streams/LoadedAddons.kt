/*
 * Pairs the loaded addons with a list of failure strings.
 */
package app.chanl.tv.streams

data class LoadedAddons(val addons: List<InstalledAddon>, val failures: List<String>)
