package app.chanl.tv.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** A plugin's manifest as the server keeps it (the keys Backend.manifestKeys sends). */
@Serializable
data class PluginManifest(
    val id: String? = null,
    val name: String,
    val version: String? = null,
    val description: String? = null,
    val logo: String? = null,
    val resources: List<JsonElement> = emptyList(),
    val types: List<String> = emptyList(),
    val idPrefixes: List<String>? = null,
) {
    /** Resource names, deduped; an entry is a bare name or an object with a name. */
    val provides: List<String>
        get() = resources.mapNotNull { el ->
            if (el is JsonPrimitive) el.content else ((el as? JsonObject)?.get("name") as? JsonPrimitive)?.content
        }.distinct()
}
