package app.chanl.tv

import app.chanl.tv.streams.LoadedAddons

/**
 * The loaded stream addons, plus whether they came from the account.
 */
data class PluginSet(val loaded: LoadedAddons, val fromAccount: Boolean)
