package app.chanl.tv.data

import android.util.Log
import java.net.URLEncoder
import java.text.Normalizer
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/**
 * Toonami Aftermath guide support: splits the live entries of its feeds into the shows of the
 * channel's schedule, and enriches live entries with Cinemeta metadata.
 */
object ToonamiAftermath {

    private val API = System.getProperty("chanl.toonamiUrl", "http://api.toonamiaftermath.com:3000")

    /** Feed path ↦ (schedule name, delay in ms of the feed behind that schedule). */
    private val SCHEDULES = mapOf(
        "est" to ("Toonami Aftermath EST" to 0L),
        "pst" to ("Toonami Aftermath EST" to 3 * 3_600_000L),
        "snick-est" to ("Snickelodeon EST" to 0L),
        "snick-pst" to ("Snickelodeon EST" to 3 * 3_600_000L),
    )

    @Serializable
    data class Media(
        val name: String = "",
        val startDate: String,
        val info: Info = Info(),
        val episodeNumber: Int? = null,
        val mediaType: String? = null,
    )

    @Serializable
    data class Info(
        val fullname: String? = null,
        val episode: String? = null,
        val year: Int? = null,
    )

    private val json = Json { ignoreUnknownKeys = true }

    fun parse(text: String): List<Media> = json.decodeFromString(ListSerializer(Media.serializer()), text)

    /**
     * Splits [entry] into the shows of the schedule that fall inside it. Each show runs until the next
     * one starts; start dates are shifted by [delayMs]. Stretches no show covers keep the original entry.
     */
    fun split(entry: GuideEntry, shows: List<Media>, delayMs: Long): List<GuideEntry> {
        // Example: a PST feed with a show starting at 17:00Z and a delay of 3 × 3,600,000 ms puts
        // that show at 20:00Z. A malformed startDate throws out of split.
        val st = shows.map { Instant.parse(it.startDate).toEpochMilli() + delayMs }

        val out = mutableListOf<GuideEntry>()
        var cursor = entry.startMs
        // The last show has no next start to end it, so it never gets a segment of its own. With
        // fewer than two shows the loop does nothing and the entry comes back unchanged.
        for (i in 0 until shows.size - 1) {
            // segment = [st[i], st[i+1]) clipped to the entry
            val s = maxOf(st[i], entry.startMs)
            val e = minOf(st[i + 1], entry.endMs)
            if (e <= s) continue
            // uncovered gap before this show keeps the original entry
            if (s > cursor) out += entry.copy(start = iso(cursor), end = iso(s))
            val show = shows[i]
            out += entry.copy(
                start = iso(s), end = iso(e),
                show = show.name,
                type = show.mediaType?.takeIf { it == "movie" },
                title = show.info.episode,
                label = show.info.fullname ?: show.name,
                episode = show.episodeNumber,
                year = show.info.year,
            )
            cursor = e
        }
        // When no show overlaps the entry, the original entry is returned as is rather than as a
        // copy.
        if (out.isEmpty()) return listOf(entry)
        // the uncovered remainder of the entry
        if (cursor < entry.endMs) out += entry.copy(start = iso(cursor), end = iso(entry.endMs))
        return out
    }

    private fun iso(ms: Long): String = Instant.ofEpochMilli(ms).toString()

    /**
     * Splits the live entries whose feed URL maps to a known schedule; each schedule is fetched at
     * most once per call while it succeeds.
     */
    suspend fun fill(
        channels: List<GuideChannel>,
        liveUrl: suspend (String) -> String?,
    ): List<GuideChannel> {
        val shows = mutableMapOf<String, List<Media>?>()
        val out = mutableListOf<GuideChannel>()
        for (ch in channels) {
            if (ch.entries.none { it.kind == "live" && it.feedId != null }) { out += ch; continue }
            val rebuilt = mutableListOf<GuideEntry>()
            for (entry in ch.entries) {
                val feedId = entry.feedId.takeIf { entry.kind == "live" }
                if (feedId == null) { rebuilt += entry; continue }
                val sched = liveUrl(feedId)?.let { FEED.find(it)?.groupValues?.get(1) }?.let { SCHEDULES[it] }
                if (sched == null) { rebuilt += entry; continue }
                val (name, offset) = sched
                // A failed fetch leaves null in the map, and `?:` treats that like a miss, so the
                // next entry for the same schedule fetches again. EST and PST feeds share one
                // schedule name and reuse one fetch with different offsets.
                val day = shows[name] ?: fetch(name).also { shows[name] = it }
                rebuilt += if (day == null) listOf(entry) else split(entry, day, offset)
            }
            out += ch.copy(entries = rebuilt)
        }
        return out
    }

    private val FEED = Regex("""^https?://${Regex.escape(System.getProperty("chanl.toonamiHost", "api.toonamiaftermath.com"))}(?::\d+)?/([\w-]+)/playlist\.m3u8""")

    /** Cinemeta metadata, cached per "type:show"; [NONE] marks a lookup that found nothing. */
    private val CINEMETA = System.getProperty("chanl.cinemetaUrl", "https://v3-cinemeta.strem.io")
    /**
     * Written from concurrent lookups, so it has to be a thread-safe map.
     */
    private val metas = ConcurrentHashMap<String, Meta>()
    private val NONE = Meta()

    /**
     * Looks up live entries without an overview that start within the next 24 hours, at most four
     * at a time, then fills every entry whose show has metadata.
     */
    suspend fun enrich(channels: List<GuideChannel>): List<GuideChannel> {
        val tomorrow = System.currentTimeMillis() + 86_400_000L
        val lookups = channels.flatMap { it.entries }
            .filter { it.kind == "live" && it.show != null && it.overview == null && it.startMs < tomorrow }
        enrich(lookups, Semaphore(4))
        return channels.map { ch ->
            if (ch.entries.none { metas.containsKey(key(it)) }) return@map ch
            ch.copy(entries = ch.entries.map { e ->
                val meta = metas[key(e)]?.takeIf { it !== NONE } ?: return@map e
                withMeta(e, meta)
            })
        }
    }

    /**
     * Make sure each of [wanted] carries a [Meta].
     * Concurrent but bounded: [gate] limits how many look-ups run at once.
     */
    private suspend fun enrich(
        wanted: List<GuideEntry>,
        gate: Semaphore,
    ): List<Unit?> = coroutineScope {
        // Entries with the same key share one look-up, and keys already in metas are skipped.
        wanted.distinctBy(::key)
            .filter { !metas.containsKey(key(it)) }
            .map { entry ->
                async {
                    // Acquired before try, so release runs only after a successful acquire.
                    gate.acquire()
                    try {
                        // A null result stores nothing, so that key is tried again on a later call.
                        lookUp(entry)?.let { metas[key(entry)] = it }
                    } finally {
                        gate.release()
                    }
                }
            }
            .awaitAll()
    }

    /** Cache key "type:show" of a live entry, "" for anything else. */
    private fun key(e: GuideEntry): String =
        if (e.kind != "live" || e.show == null) "" else "${e.type ?: "series"}:${e.show}"

    /**
     * NFD splits accented letters into a base letter and a mark, and the filter drops the marks,
     * spaces and punctuation, so "Café!" becomes "cafe".
     */
    private fun norm(s: String?) = Normalizer.normalize(s.orEmpty().lowercase(), Normalizer.Form.NFD)
        .filter { it.isLetterOrDigit() }

    /** Search Cinemeta for one show, then fetch its full meta object. */
    internal suspend fun lookUp(entry: GuideEntry): Meta? = withContext(Dispatchers.IO) {
        try {
            val type = entry.type ?: "series"
            // URLEncoder does form encoding, turning spaces into '+'; the URL path needs %20.
            val term = URLEncoder.encode(entry.show, "UTF-8").replace("+", "%20")

            val found = json.decodeFromString<Metas>(
                get("$CINEMETA/catalog/$type/top/search=$term.json")
            ).metas
            // When pick finds no match, NONE is returned and cached by enrich, so the show is not
            // searched again.
            pick(entry.show!!, entry.year, found)?.let { match ->
                json.decodeFromString<MetaReply>(get("$CINEMETA/meta/$type/${match.id}.json")).meta
            } ?: NONE   // searched and found nothing — remember that
        } catch (t: Throwable) {
            Log.w("chanl", "Toonami Aftermath: no details for ${entry.show}: ${t.message}")
            // Unlike NONE, null is not cached.
            null        // failed this time — try again later
        }
    }

    // reuses the HTTP client of the stream resolver
    private fun get(url: String): String = app.chanl.tv.streams.Media.http.newCall(Request.Builder().url(url).build())
        .execute().use { r -> if (!r.isSuccessful) error("HTTP ${r.code}"); r.body!!.string() }

    /**
     * Fetches up to 200 blocks of the schedule [name], starting six hours back.
     * Returns null when the request or parsing fails, so fill keeps those entries unsplit.
     */
    private suspend fun fetch(name: String): List<Media>? = withContext(Dispatchers.IO) {
        // Any failure, including a bad URL or parse error, becomes null instead of propagating.
        runCatching {
            val url = "$API/media".toHttpUrl().newBuilder()
                .addQueryParameter("scheduleName", name)
                .addQueryParameter("dateString", Instant.now().minusSeconds(6 * 3600).toString())
                .addQueryParameter("count", "200")
                .build()
            parse(get(url.toString()))
        }.getOrElse {
            Log.w("chanl", "Toonami Aftermath schedule failed: ${it.message}")
            null
        }
    }

    /**
     * Matches the entry to an episode of [m] by title, or by episode number when the entry has no
     * title, and fills in season, episode, overview, genres and artwork.
     */
    fun withMeta(e: GuideEntry, m: Meta): GuideEntry {
        val chapters = m.videos.asSequence().filter { it.season > 0 }
            .sortedWith(compareBy({ it.season }, { it.episode ?: it.number ?: 0 })).toList()
        val sameTitle = e.title?.let(::epTitle)?.takeIf(String::isNotEmpty)?.let { title ->
            chapters.firstOrNull { epTitle(it.name ?: it.title) == title }
        }
        // Without a title, the episode number is taken as a 1-based position among the sorted
        // chapters. Season 0 is left out.
        val byOrdinal = if (e.title != null) null else e.episode?.let { chapters.getOrNull(it - 1) }
        val identity = sameTitle ?: byOrdinal
        return e.copy(
            title = e.title ?: identity?.name ?: identity?.title,
            season = identity?.season,
            episode = identity?.episode ?: identity?.number ?: e.episode,
            overview = (identity?.overview ?: m.description)?.trim(),
            genres = m.genres,
            image = identity?.thumbnail ?: m.background,
            backdrop = m.background,
        )
    }

    /**
     * Only the text before " / " is compared, in normalised form.
     */
    private fun epTitle(value: String?): String =
        norm(value?.substringBefore(" / "))

    /**
     * Among the catalog-search results, the hit with the same normalised name, preferring [year];
     * only if none matches, a hit whose name (at least 4 characters) contains or is contained in it.
     */
    fun pick(name: String, year: Int?, hits: List<Found>): Found? {
        val n = norm(name)
        val strict = hits.filter { norm(it.name) == n }
        // The loose fallback ignores hits that normalise to fewer than 4 characters. A name that
        // normalises to empty contains-matches every longer hit.
        return pickBest(year, strict) ?: pickBest(year,
            hits.filter { norm(it.name).let { h -> h.length >= 4 && (h.contains(n) || n.contains(h)) } })
    }

    /**
     * The year matches as a prefix of releaseInfo, so 2004 matches "2004-2008".
     */
    private fun pickBest(year: Int?, from: List<Found>): Found? =
        (year?.let { y -> from.firstOrNull { it.releaseInfo?.startsWith(y.toString()) == true } }
            ?: from.firstOrNull())

    @Serializable data class Metas(val metas: List<Found> = emptyList())
    @Serializable data class Found(val id: String, val name: String = "", val releaseInfo: String? = null)
    @Serializable data class MetaReply(val meta: Meta? = null)
    @Serializable data class Meta(
        val description: String? = null,
        val background: String? = null,
        val genres: List<String>? = null,
        val videos: List<Video> = emptyList(),
    )
    @Serializable data class Video(
        val name: String? = null, val title: String? = null,
        val season: Int = 0, val episode: Int? = null, val number: Int? = null,
        val overview: String? = null, val thumbnail: String? = null,
    )
}
