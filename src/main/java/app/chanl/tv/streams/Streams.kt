package app.chanl.tv.streams

/**
 * Unknown cache state (null) ranks between confirmed cached (0) and confirmed uncached (2).
 */
internal fun cachedKey(s: Stream): Int = if (s.cached == true) 0 else if (s.cached == null) 1 else 2

private fun languageKey(prefs: StreamPrefs): (Stream) -> Int {
    val target = prefs.language
    // A target of "en" counts as no language preference, so only the foreign flag is scored.
    return if (target != null && target != "en") {
        { s: Stream -> languageScore(target, s.releaseName, s.text) }
    } else {
        { s: Stream -> if (!prefs.allowForeign && s.foreign) 1 else 0 }
    }
}

internal fun multiEpisodeKey(s: Stream): Int = if (s.multiEpisode) 1 else 0

/**
 * True when a stream passes every preference floor: cached, in the wanted language and a single episode.
 */
fun fitsSlot(s: Stream, prefs: StreamPrefs): Boolean =
    cachedKey(s) == 0 &&
        languageKey(prefs)(s) == 0 &&
        multiEpisodeKey(s) == 0

/* ---------- Diagnostics: why wouldn't anything play? ---------- */

/** Why a single stream [rankStreams] would refuse under [prefs], or null if it survives. */
fun dropReason(s: Stream, prefs: StreamPrefs): String? = when {
    s.playableUrl == null -> "no playable link"
    prefs.cachedOnly && s.cached != true -> "not cached (Cached only is on)"
    // The limit is in decimal gigabytes: 1.5 means 1,500,000,000 bytes. A stream of unknown size
    // always passes.
    prefs.maxSizeGb != null && s.sizeBytes != null && s.sizeBytes > prefs.maxSizeGb * 1_000_000_000.0 -> "over the size limit"
    prefs.episode && StreamParser.isMovieRelease(s.releaseName) -> "named as a movie"
    else -> null
}

/** A short tally of why nothing survived [rankStreams] ("3 named as a movie, 2 over the size limit"). */
fun dropSummary(streams: List<Stream>, prefs: StreamPrefs): String {
    // Each stream counts only under its first failing check, and groups keep first-seen order.
    val reasons = streams.mapNotNull { dropReason(it, prefs) }
    val counts = reasons.groupingBy { it }.eachCount()
    val summary = counts.entries.joinToString(", ") { "${it.value} ${it.key}" }
    // "none" covers both an empty list and a list where nothing was dropped.
    return if (summary.isEmpty()) "none" else summary
}

/** Index a value takes in [list], or the list size when absent — "least preferred". */
private fun indexOr(list: List<Any?>, value: Any?): Int = list.indexOf(value).let { if (it == -1) list.size else it }

/**
 * Drops the unusable, then sorts by cache state, language, subtitles, single episode, position in
 * `qualityOrder` and `codecOrder`, then lowest rank, then smallest.
 */
fun rankStreams(streams: List<Stream>, prefs: StreamPrefs = StreamPrefs()): List<Stream> {
    val keep = streams.filter { dropReason(it, prefs) == null }
    val sorted = keep.sortedWith(
        compareBy<Stream>(
            ::cachedKey,
            languageKey(prefs),
            { s: Stream -> if (prefs.subtitleLanguage != null) subtitleScore(prefs.subtitleLanguage, s.releaseName, s.text) else 0 },
            ::multiEpisodeKey,
            { indexOr(prefs.qualityOrder, it.quality) },
            { indexOr(prefs.codecOrder, it.codec) },
            { it.rank },
            { it.sizeBytes ?: Long.MAX_VALUE },
        ),
    )
    // Same infoHash + fileIdx = the same playable file, so keep the first — which is the best-ranked
    // of the pair, since we just sorted. Streams with no infoHash key by their playable URL instead.
    val seen = HashSet<String>()
    return sorted.filter { s ->
        val key = s.infoHash?.let { "$it:${s.fileIdx ?: ""}" } ?: s.playableUrl!!
        seen.add(key)
    }
}

/**
 * [have] plus any stream in [all] that isn't already in it, in [all]'s order, so what was already
 * there is never reordered. Dedupes on [Stream.key], and on infoHash+fileIdx too.
 */
fun withRest(have: List<Stream>, all: List<Stream>): List<Stream> {
    val extra = all.filter { s -> have.none { it.key == s.key || (s.infoHash != null && it.infoHash == s.infoHash && it.fileIdx == s.fileIdx) } }
    return have + extra
}
