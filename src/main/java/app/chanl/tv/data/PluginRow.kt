package app.chanl.tv.data

import kotlinx.serialization.Serializable

/** One installed plugin with its priority, enabled state and manifest. */
@Serializable
data class PluginRow(
    val id: String,
    val priority: Int,
    val enabled: Boolean,
    val manifest: PluginManifest,
)
