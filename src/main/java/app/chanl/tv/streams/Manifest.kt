package app.chanl.tv.streams

/** An addon's manifest.json: the same keys the account keeps for a plugin. */
typealias Manifest = app.chanl.tv.data.PluginManifest
