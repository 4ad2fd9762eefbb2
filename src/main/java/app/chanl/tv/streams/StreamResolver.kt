package app.chanl.tv.streams

import android.util.Log
import androidx.media3.common.MediaItem
import app.chanl.tv.data.GuideEntry
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.Request
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Resolves what an id can be played from by asking every installed plugin that serves it.
 * Lookups are kept per (type, id, language, subtitles) for an hour, or for five minutes when
 * nothing came back.
 */
class StreamResolver(
    private val addons: List<InstalledAddon>,
    private val prefs: StreamPrefs = StreamPrefs(),
    private val timeoutMs: Long = 8_000,
    private val graceMs: Long = 400,
    private val fetch: suspend (url: String, timeoutMs: Long) -> String = Addons::get,
    /**
     * The per-show memory of picks: a plugin that held the remembered release is waited for
     * before the answer goes out.
     */
    private val picks: Picks? = null,
    /**
     * How long to wait for the plugin that held the last good release before answering without it.
     */
    private val lastGoodWaitMs: Long = 2_000,
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lookups = ConcurrentHashMap<String, Lookup>()
    private val neighbours = ConcurrentHashMap<String, Deferred<List<Stream>>>()
    private val subtitleLookups = ConcurrentHashMap<String, SubtitleLookup>()

    private class Lookup(val at: Long, val result: Deferred<Resolution>, val full: Deferred<Resolution>)
    private class SubtitleLookup(val at: Long, val result: Deferred<List<ExternalSubtitle>>)

    suspend fun resolve(
        type: String, id: String, language: String? = null, subtitles: String? = null, title: String? = null,
    ): Resolution {
        val lookup = lookup(type, id, language, subtitles)
        val quick = lookup.result.await()
        // Unless the quick answer looks misnumbered it stands, with the full lookup's remaining
        // streams appended when that lookup has already landed.
        if (!StreamParser.misnumbered(title, quick.streams)) {
            val full = lookup.full
            // A full lookup that failed makes getCompleted throw, which becomes null here, so the
            // quick answer goes out alone.
            val done = if (full.isCompleted) runCatching { full.getCompleted() }.getOrNull() else null
            return if (done != null) quick.copy(streams = withRest(quick.streams, done.streams)) else quick
        }
        return resolveAll(type, id, language, subtitles, title)
    }

    /**
     * Every plugin's offer, from the full lookup. When an episode's answer looks misnumbered, the
     * streams found through its neighbouring episodes are put first.
     */
    suspend fun resolveAll(
        type: String, id: String, language: String? = null, subtitles: String? = null, title: String? = null,
    ): Resolution {
        val own = lookup(type, id, language, subtitles).full.await()
        if (!StreamParser.isEpisodeId(id) || !StreamParser.misnumbered(title, own.streams)) return own
        // The key adds the title. The stored Deferred lets concurrent callers share one neighbour
        // search, and it is kept for this resolver's lifetime.
        val extra = neighbours.computeIfAbsent("$type:$id:${language.orEmpty()}:${subtitles.orEmpty()}:$title") {
            scope.async { searchNeighbours(id, type, language, subtitles, title) }
        }.await()
        // Own streams whose release title parses go after the rest.
        val (sibling, rest) = own.streams.partition { StreamParser.releaseTitle(it.releaseName) != null }
        return own.copy(streams = extra + rest + sibling, all = extra + own.all)
    }

    /**
     * Drop lookups still in flight or that ended with no streams and some errors, so the next
     * resolve asks again.
     */
    fun forgetFailed() {
        // A result that failed outright also counts as failed and is dropped, through the default
        // of true.
        lookups.values.removeIf { lookup ->
            !lookup.result.isCompleted ||
                runCatching { lookup.result.getCompleted().streams.isEmpty() && lookup.result.getCompleted().errors.isNotEmpty() }
                    .getOrDefault(true)
        }
    }

    /** Start the lookup now so a later resolve finds it done or already in flight. */
    fun prefetch(type: String, id: String, language: String? = null, subtitles: String? = null) {
        lookup(type, id, language, subtitles)
    }

    private fun lookup(type: String, id: String, language: String?, subtitles: String?): Lookup {
        val key = "$type:$id:${language.orEmpty()}:${subtitles.orEmpty()}"
        val now = System.currentTimeMillis()
        lookups[key]?.let { cached ->
            val empty = cached.result.isCompleted &&
                runCatching { cached.result.getCompleted().streams.isEmpty() }.getOrDefault(true)
            val ttl = if (empty) 5 * 60_000L else 60 * 60_000L
            // For example, an empty answer cached six minutes ago is past its five minutes and is
            // asked again.
            if (now - cached.at < ttl) return cached
        }
        val early = CompletableDeferred<Resolution>()
        // Both jobs run in the SupervisorJob scope, so one failing cancels neither the other nor
        // the scope.
        val result = scope.async { quickLookup(early, id) }
        val full = scope.async {
            ask(
                type, id,
                prefs.copy(
                    language = language, subtitleLanguage = subtitles, episode = StreamParser.isEpisodeId(id),
                ),
                early,
            )
        }
        // Only a failure needs passing on: on success the ask completes `early` itself.
        full.invokeOnCompletion { cause -> if (cause != null) early.completeExceptionally(cause) }
        return Lookup(now, result, full).also { lookups[key] = it }
    }

    /**
     * Fetch subtitles from the plugins that serve them, sending the file's fingerprint and size
     * when the stream has a playable URL, and its release name when known. Only files in the
     * asked language are kept, at most three.
     */
    fun subtitles(type: String, id: String, language: String, stream: Stream? = null): Deferred<List<ExternalSubtitle>> {
        // Keyed by info hash, else playable URL, then file index; with no stream the key ends in
        // "::".
        val key = "$type:$id:$language:${stream?.infoHash ?: stream?.playableUrl.orEmpty()}:${stream?.fileIdx ?: ""}"
        val now = System.currentTimeMillis()
        subtitleLookups[key]?.let { cached ->
            val empty = cached.result.isCompleted &&
                runCatching { cached.result.getCompleted().isEmpty() }.getOrDefault(true)
            val ttl = if (empty) 10 * 60_000L else 60 * 60_000L
            if (now - cached.at < ttl) return cached.result
        }
        val request = scope.async {
            val subtitleAddons = addons.filter { it.canServe("subtitles", type, id) }
            if (subtitleAddons.isEmpty()) return@async emptyList()
            val hash = stream?.let { selected ->
                selected.playableUrl?.let { SubtitleHash.of(it, selected.headers) }
            }
            val fingerprint = hash?.let { "videoHash=${it.hash}" }
            val size = (hash?.size ?: stream?.sizeBytes)?.let { "videoSize=$it" }
            val filename = stream?.releaseName?.let {
                // URLEncoder writes spaces as `+`; the path wants `%20`.
                "filename=" + URLEncoder.encode(it, "UTF-8").replace("+", "%20")
            }
            val metadata = listOfNotNull(fingerprint, size, filename).joinToString("&")
            // For example, "tt1/videoHash=ab12&videoSize=700&filename=My%20Show.mkv.json", or just
            // "tt1.json" when nothing is known.
            val path = if (metadata.isEmpty()) "$id.json" else "$id/$metadata.json"
            val found = subtitleAddons.map { addon ->
                async(Dispatchers.IO) { subtitlesFrom(addon, type, path, id) }
            }.awaitAll().flatten()
                .distinctBy { it.url }
                .filter { it.language == language }
                .take(3)
            Log.i(
                "chanl-subs",
                "$id: ${found.size} $language subtitle file(s) " +
                    "(fingerprint ${if (hash != null) "sent" else "none"}, file name ${if (stream?.releaseName != null) "sent" else "none"})",
            )
            found
        }
        // Stored while still in flight, so a concurrent call with the same key shares this
        // request.
        subtitleLookups[key] = SubtitleLookup(now, request)
        return request
    }

    /**
     * One tiny ranged GET through the playback client, with the stream's own headers. When it
     * succeeds at a different URL after redirects, the stream comes back with that URL; otherwise,
     * or on any failure, it comes back unchanged. Never throws.
     */
    private fun warm(stream: Stream): Stream = runCatching {
        val request = Request.Builder()
            .url(stream.playableUrl!!)
            .header("User-Agent", "chanl/0.1 (Android TV)")
            .header("Range", "bytes=0-0")
            .apply { stream.headers.forEach { (k, v) -> header(k, v) } }
            .build()
        // newBuilder shares the client's pool and settings, changing only the call timeout.
        Media.http.newBuilder().callTimeout(10, TimeUnit.SECONDS).build()
            .newCall(request).execute().use { response ->
                val final = response.request.url.toString()
                if (response.isSuccessful && final != stream.playableUrl) stream.copy(playableUrl = final)
                else stream
            }
    }.getOrDefault(stream)

    private suspend fun ask(type: String, id: String, prefs: StreamPrefs, early: CompletableDeferred<Resolution>): Resolution = coroutineScope {
        val targets = addons.filter { it.canServe("stream", type, id) }
        // Indexed like targets; null means that plugin has not answered yet.
        val results = arrayOfNulls<Result<List<Stream>>>(targets.size)
        // A one-element array so the nested functions can record the grace timer.
        val graceTimer = arrayOf<Job?>(null)
        val started = System.currentTimeMillis()
        // The plugin that held the remembered release, as (index, picked rather than last good).
        val watching = picks?.waitFor(id)
            ?.let { (name, picked) -> targets.indexOfFirst { it.name == name }.takeIf { it >= 0 }?.let { it to picked } }
        if (watching != null) {
            Log.i("chanl-streams", "$id waiting for ${targets[watching.first].name} (${if (watching.second) "picked" else "last good"})")
        }

        fun answerEarly() {
            val arrived = results.count { it != null }
            Log.i(
                "chanl-streams",
                "$id answering with $arrived of ${targets.size} plugins in; the rest keep coming for fallback",
            )
            early.complete(combine(results, prefs, targets))
        }

        // Answers early once no plugin still out ranks better than the best stream so far; a
        // better-ranked plugin still out gets a short grace first.
        fun consider() {
            // Once every plugin is in, this returns and the early answer is left to the full
            // answer completed at the end of ask.
            if (early.isCompleted || results.none { it == null }) return
            watching?.let { (index, picked) ->
                if (results[index] == null && (picked || System.currentTimeMillis() - started < lastGoodWaitMs)) return
            }
            // Nothing ranked yet means nothing to answer with, so keep waiting for more plugins.
            val best = combine(results, prefs, targets).streams.firstOrNull() ?: return
            if (!fitsSlot(best, prefs)) return
            // A lower rank is better. If a better-ranked plugin is still out, a single grace timer
            // is started and later arrivals do not restart it.
            if (targets.indices.any { results[it] == null && targets[it].rank < best.rank }) {
                if (graceTimer[0] == null) {
                    graceTimer[0] = launch {
                        // The delay stays outside the lock; the completion check and answerEarly
                        // share one locked block.
                        delay(graceMs)
                        // Takes the same lock as arrived so results is read whole.
                        synchronized(results) { if (!early.isCompleted) answerEarly() }
                    }
                }
                return
            }
            answerEarly()
        }

        fun arrived(i: Int, outcome: Result<List<Stream>>) {
            val name = targets[i].name
            // A failed plugin is reported to picks as offering nothing, so it can make the
            // remembered release be forgotten.
            if (picks != null && picks.offered(id, name, rankStreams(outcome.getOrNull() ?: emptyList(), prefs))) {
                Log.i("chanl-streams", "$id $name no longer offers the remembered release: forgotten")
            }
            synchronized(results) {
                results[i] = outcome
                consider()
            }
        }

        // Waiting for a last good plugin is capped: after lastGoodWaitMs the answer is reconsidered.
        val cap = if (watching != null && !watching.second) {
            launch {
                // The delay runs outside the lock, so arrivals can record results while this waits.
                delay(lastGoodWaitMs)
                // consider() reads and writes the shared results, so it runs under their lock, even
                // when early is already complete.
                synchronized(results) { consider() }
            }
        } else {
            null
        }
        // Every plugin is asked and all their answers are kept, while `early` may be answered
        // before the slower ones are in.
        val searches = targets.mapIndexed { i, addon ->
            async(Dispatchers.IO) {
                // withTimeout bounds the fetch and the JSON decoding together; runCatching also catches
                // cancellations, sorted out below.
                val outcome = runCatching { queryAddon(addon, type, id) }
                val e = outcome.exceptionOrNull()
                // An outer cancellation is rethrown before arrived(), so a cancelled ask records no result.
                if (e is CancellationException && e !is TimeoutCancellationException) throw e
                // Every other outcome (success, timeout or error) is reported once, at index i.
                arrived(i, outcome)
                outcome
            }
        }
        val everything = searches.awaitAll()
            .also { graceTimer[0]?.cancel() }
        cap?.cancel()
        everything.forEachIndexed { i, answer ->
            val note = answer.getOrNull()?.let { list ->
                "${list.size} (cached ${list.count { it.cached == true }}, not ${list.count { it.cached == false }}, unknown ${list.count { it.cached == null }})" +
                    "${list.firstOrNull()?.let { " first: ${it.releaseName} | ${it.text.replace('\n', ' ').take(160)}" } ?: ""}"
            } ?: answer.exceptionOrNull()?.let { "failed: ${it.message ?: it.javaClass.simpleName}" }.orEmpty()
            Log.i("chanl-streams", "$id ${targets[i].name}: $note")
            MissLog.note(id, "${targets[i].name}: $note")
        }
        // With no targets, consider never runs, and early ends up with the empty full answer
        // below.
        if (targets.isEmpty()) {
            MissLog.note(id, "no plugin offers streams for $type ids like this one (${addons.size} plugins, none list it)")
        }
        val candidates = combine(results, prefs, targets)
        val dropped = dropSummary(candidates.all, prefs)
        MissLog.note(id, "settings left out: $dropped; ${candidates.streams.size} playable")
        Log.i(
            "chanl-streams",
            "$id picks (${prefs.language ?: "en"} audio): ${
                candidates.streams.take(3).joinToString(" || ") { "${it.addonName}: ${it.releaseName}" }.ifEmpty { "none playable" }
            }",
        )
        // Completes `early` with the full answer unless it was answered earlier.
        early.complete(candidates)
        candidates
    }

    /**
     * Waits for the early answer, re-orders its streams by the viewer's
     * remembered picks, logs when that changes the first stream, and warms
     * the first stream only.
     */
    private suspend fun quickLookup(early: CompletableDeferred<Resolution>, id: String): Resolution {
        val resolution = early.await()
        // Without picks, the resolution's own order stands.
        val ordered = picks?.order(id, resolution.streams) ?: resolution.streams
        // Identity compare, so only a different first object is logged; two empty lists compare null
        // to null.
        if (ordered.firstOrNull() !== resolution.streams.firstOrNull()) {
            val first = ordered.first()
            Log.i("chanl-streams", "$id remembered release first: ${first.addonName}: ${first.releaseName}")
        }
        // Only the first stream is warmed; the rest keep their order.
        return resolution.copy(streams = ordered.take(1).map { warm(it) } + ordered.drop(1))
    }

    /** One addon's streams for one title within [timeoutMs], normalized with the addon's name and rank. */
    private suspend fun queryAddon(addon: InstalledAddon, type: String, id: String): List<Stream> = withTimeout(timeoutMs) {
        // Base B, type movie, id tt1 gives B/stream/movie/tt1.json.
        val url = "${addon.base}/stream/$type/$id.json"
        val body = fetch(url, timeoutMs)
        // Decode errors throw here; ask reports them as failed arrivals.
        json.decodeFromString(StreamResponse.serializer(), body)
            .streams.map { StreamParser.normalize(it, addon.name, addon.rank) }
    }

    private suspend fun searchNeighbours(
        id: String, type: String, language: String?, subtitles: String?, title: String?,
    ): List<Stream> = coroutineScope {
        // All neighbours are fetched concurrently. awaitAll keeps the neighbourIds order, so the pick
        // below follows that order, not which lookup finished first.
        val neighbours =
            StreamParser.neighbourIds(id).map { n ->
                async {
                    // Any failure, a null title included, yields an empty list instead of throwing.
                    runCatching {
                        lookup(type, n, language, subtitles).full.await().streams
                            .filter { StreamParser.titleMatches(title!!, it) }
                    }.getOrElse { emptyList() }
                }
            }.awaitAll()
        // Stays empty when no neighbour has a matching stream.
        val found = neighbours.firstOrNull { it.isNotEmpty() }.orEmpty()
        Log.i("chanl-streams", "$id \"$title\": files named for other episodes; " + (if (found.isEmpty()) "not found either side" else "found under ${found[0].releaseName}"))
        MissLog.note(id, "files named for other episodes; " + if (found.isNotEmpty()) "found under ${found[0].releaseName}" else "not found either side")
        found
    }

    private suspend fun subtitlesFrom(addon: InstalledAddon, type: String, path: String, id: String): List<ExternalSubtitle> {
        // runCatching also traps cancellation, which the check below rethrows.
        val subs = runCatching {
            withTimeout(timeoutMs) {
                val url = "${addon.base}/subtitles/$type/$path"
                val response: SubtitleResponse = json.decodeFromString(Addons.get(url, timeoutMs))
                // Entries without an http URL are dropped, so the url!! below cannot fail.
                response.subtitles
                    .filter { it.url?.startsWith("http") == true }
                    .map { ExternalSubtitle(url = it.url!!, language = languageFromPlugin(it.lang) ?: it.lang ?: "", source = addon.name) }
            }
        }
        // Real cancellation propagates; a timeout only counts as a failed addon.
        subs.exceptionOrNull()?.let { if (it is CancellationException && it !is TimeoutCancellationException) throw it }
        // Logs per-language counts such as {en=3, fr=1}, or the error message, else its class name.
        Log.i(
            "chanl-subs",
            "$id ${addon.name}: " + (
                subs.getOrNull()?.let { SubtitleLanguageGrouping(it).eachCount() }
                    ?: "failed: " + (subs.exceptionOrNull()?.let { it.message ?: it::class.java.simpleName })
                ),
        )
        // A failed or timed-out addon contributes no subtitles.
        return subs.getOrDefault(emptyList())
    }

    /** The subtitles of [entry] in [language], for the first of its [streams]. */
    suspend fun externalSubtitles(entry: GuideEntry, language: String, streams: List<Stream>): List<ExternalSubtitle> =
        subtitles(entry.type!!, entry.id!!, language, streams.firstOrNull()).await()

    private fun combine(
        results: Array<Result<List<Stream>>?>,
        prefs: StreamPrefs,
        targets: List<InstalledAddon>,
    ): Resolution {
        val all = results.flatMap { it?.getOrNull().orEmpty() }
        val streams = rankStreams(all, prefs)
        // Unfiltered streams ordered by rank, kept as the resolution's full list next to the
        // ranked playable ones.
        val raw = all.sortedBy { it.rank }
        val errors = results.mapIndexedNotNull { i, r ->
            r?.exceptionOrNull()?.let { e -> "${targets[i].name}: ${e.message ?: e::class.java.simpleName}" }
        }
        val names = targets.map { it.name }
        return Resolution(streams, errors, names, raw)
    }

    companion object {
        /** [stream] as a media item, with [external] subtitles as tracks, [preferredSubtitle]'s flagged default. */
        fun mediaItem(stream: Stream, preferredSubtitle: String?, external: List<ExternalSubtitle>): MediaItem =
            MediaItem.Builder().setUri(stream.playableUrl)
                .setSubtitleConfigurations(Media.subtitleTracks(external, preferredSubtitle)).build()
    }
}
