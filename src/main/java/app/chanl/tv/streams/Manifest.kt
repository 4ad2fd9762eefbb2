package app.chanl.tv.streams

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** An addon's manifest.json; a resource is a bare name or a [ManifestResource] object. */
@Serializable
data class Manifest(
    val id: String? = null,
    val name: String,
    val version: String? = null,
    val description: String? = null,
    val logo: String? = null,
    val types: List<String> = emptyList(),
    val resources: List<JsonElement> = emptyList(),
    val idPrefixes: List<String>? = null,
)
