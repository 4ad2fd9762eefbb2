package app.chanl.tv.streams

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement

/** An installed manifest; rank is its position in the configured list. */
class InstalledAddon(val manifestUrl: String, val manifest: Manifest, val rank: Int) {
    val base: String get() = Addons.base(manifestUrl)
    val name: String get() = manifest.name

    /**
     * A resource entry is either a bare name string or a full object.
     */
    private val parsed: List<ManifestResource> = manifest.resources.map { el ->
        if (el is JsonPrimitive) ManifestResource(el.content) else Addons.json.decodeFromJsonElement<ManifestResource>(el)
    }

    /** Can this addon answer `resource` for `type` (+ optional id)? */
    fun canServe(resource: String, type: String, id: String? = null): Boolean {
        if (parsed.isEmpty()) return false
        // The same resource name may appear in several entries with different types or prefixes.
        for (r in parsed) {
            if (r.name != resource) continue
            // Lists on the resource override the manifest-level ones.
            val types = r.types ?: manifest.types
            if (type !in types) continue
            val prefixes = r.idPrefixes ?: manifest.idPrefixes
            // With no id, or no prefixes, any id matches; prefixes ["tt"] accept "tt123" but skip
            // "kitsu:1".
            if (id != null && !prefixes.isNullOrEmpty() && prefixes.none { id.startsWith(it) }) continue
            return true
        }
        return false
    }

    /** Resources this addon provides (deduped, declared on the manifest). */
    val provides: List<String> get() = parsed.map { it.name }.distinct()
}
