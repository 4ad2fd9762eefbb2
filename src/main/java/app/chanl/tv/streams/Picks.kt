package app.chanl.tv.streams

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Remembers, per id, the stream the user picked and the last one that played.
 * Each release keeps its plugin name, so a swept ref only drops the picks from
 * that same plugin. Every change is handed to save as JSON.
 */
class Picks(
    saved: String? = null,
    private val max: Int = 500,
    private val save: (String) -> Unit = {},
) {
    // Unreadable saved JSON starts an empty map instead of failing.
    private val map = LinkedHashMap<String, Entry>(
        saved?.let { runCatching { json.decodeFromString(MapSerializer(String.serializer(), Entry.serializer()), it) }.getOrNull() }
            ?: emptyMap(),
    )

    @Synchronized
    fun order(id: String?, streams: List<Stream>): List<Stream> {
        val entry = id?.let { map[it] } ?: return streams
        // An explicit pick wins over the last played; the first one still offered moves to the
        // front.
        val pick = listOfNotNull(entry.pick, entry.good)
            .firstNotNullOfOrNull { rel -> streams.firstOrNull { it.ref() == rel.id } }
            ?: return streams
        // Compared by identity, so only that instance is removed and equal copies stay.
        return listOf(pick) + streams.filter { it !== pick }
    }

    @Synchronized
    fun waitFor(id: String): Pair<String, Boolean>? { // plugin name + sure
        val e = map[id] ?: return null
        e.pick?.let { return it.plugin to true }
        return e.good?.let { it.plugin to false }
    }

    fun pick(id: String, s: Stream) = edit(id) { it.copy(pick = s.rel()) }

    fun played(id: String, s: Stream) = edit(id) { it.copy(good = s.rel()) }

    fun failed(id: String, s: Stream) {
        // A stream without a ref matches nothing, so nothing changes.
        val ref = s.ref() ?: return
        edit(id) { e ->
            val stillPick = e.pick?.takeIf { it.id != ref }
            val stillGood = e.good?.takeIf { it.id != ref }
            Entry(stillPick, stillGood)
        }
    }

    /** An offered slate proves which refs are still live; anything else
     * remembered from that plugin is dropped. */
    fun offered(id: String, plugin: String, offered: List<Stream>): Boolean {
        val keep = offered.mapNotNullTo(HashSet()) { it.ref() }
        // Releases from other plugins are never touched here.
        fun stale(rel: Release?) = rel != null && rel.plugin == plugin && rel.id !in keep
        return edit(id) { e ->
            Entry(e.pick.takeUnless(::stale), e.good.takeUnless(::stale))
        }
    }

    @Synchronized
    fun serialized(): String = json.encodeToString(MapSerializer(String.serializer(), Entry.serializer()), map)

    // The plugin is empty when the addon name holds "://".
    private fun Stream.rel(): Release? = ref()?.let { Release(it, addonName.takeUnless { a -> "://" in a }.orEmpty()) }

    private fun edit(id: String, change: (Entry) -> Entry): Boolean {
        synchronized(this) {
            val before = map[id] ?: Entry()
            val e = change(before)
            // An unchanged entry skips both the save and the reorder, and reports false.
            if (e == before) return false
            map.remove(id)
            // An entry with neither release is dropped rather than stored empty.
            if (e.pick != null || e.good != null) {
                map[id] = e
            }
            // Removing before reinserting moves the id to the end of the insertion order, so this
            // evicts the least recently changed ids first.
            while (map.size > max) map.remove(map.keys.first())
            // Saved under the lock, so the saves keep the order of the edits.
            save(serialized())
        }
        return true
    }

    @Serializable
    data class Entry(val pick: Release? = null, val good: Release? = null)

    @Serializable
    data class Release(val id: String, val plugin: String)

    private companion object {
        private val json = Json { ignoreUnknownKeys = true }
    }
}

/**
 * Stable key for a stream: info hash and file index, else addon and release
 * name; null when either name looks like a URL.
 */
fun Stream.ref(): String? =
    infoHash?.let { "$it:${fileIdx ?: ""}" }
        ?: releaseName?.takeUnless { "://" in it || "://" in addonName }?.let { "$addonName|$it" }
