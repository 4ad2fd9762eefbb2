package app.chanl.tv.ui

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import app.chanl.tv.data.GuideChannel
import app.chanl.tv.data.GuideEntry
import app.chanl.tv.streams.ExternalSubtitle
import app.chanl.tv.streams.Stream
import app.chanl.tv.streams.StreamResolver
import app.chanl.tv.streams.withRest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/* State readers/writers for preview state */

private fun readPreviewFlag(s: MutableState<Boolean>) = s.value

internal fun writePreviewFlag(s: MutableState<Boolean>, value: Boolean) { s.value = value }

private fun readPreviewStatus(s: MutableState<String>) = s.value

internal fun writePreviewStatus(s: MutableState<String>, value: String) { s.value = value }

internal fun readPreviewCandidates(s: MutableState<List<Stream>>) = s.value

private fun writePreviewCandidates(s: MutableState<List<Stream>>, value: List<Stream>) { s.value = value }

internal fun readPreviewAttempt(s: MutableIntState) = s.intValue

private fun writePreviewAttempt(s: MutableIntState, value: Int) { s.intValue = value }

private fun readPreviewExternalSubs(s: MutableState<List<ExternalSubtitle>>) = s.value

/**
 * Play the candidate at [index] in the preview player. When there is no candidate
 * at [index], more streams are resolved once and playback is retried; if nothing
 * new turns up the status says no preview is available.
 */
internal fun playPreview(
    chan: GuideChannel,
    player: ExoPlayer,
    candidates: MutableState<List<Stream>>,
    resolver: StreamResolver?,
    trailerRefreshScope: CoroutineScope,
    previewStatus: MutableState<String>,
    subtitleLanguage: String,
    previewAttempt: MutableIntState,
    previewExternalSubs: MutableState<List<ExternalSubtitle>>,
    index: Int,
    entry: GuideEntry,
    fallbackEntry: GuideEntry? = null,
) {
    // This snapshot is what the later identity check compares against, so it must be the exact
    // list instance read here.
    val list = readPreviewCandidates(candidates)
    val s = list.getOrNull(index)
    if (s == null) {
        // Stop first so the previous stream does not keep playing while more streams are resolved.
        player.stop()
        // Out of candidates: try to resolve more for the entry (or its stand-in).
        val fallback = fallbackEntry ?: entry
        val tmdbId = fallback.id
        if (resolver != null && fallback.type != null && tmdbId != null) {
            // Captured as locals so the coroutine keeps the values checked just above.
            val t = fallback.type; val m = tmdbId
            trailerRefreshScope.launch {
                // A resolver failure counts as no new streams, so the status ends up as no
                // preview.
                val more = runCatching {
                    resolver.resolveAll(
                        t, m,
                        chan.audioLanguage, subtitleLanguage, fallback.title,
                    ).streams
                }.getOrElse { emptyList() }
                // A cancelled scope must not touch preview state.
                if (!isActive) return@launch
                // Only if this preview is still current — a stale refresh must
                // never restart playback of something you moved away from.
                if (readPreviewCandidates(candidates) === list) {
                    val merged = withRest(list, more)
                    // Replay only when the list grew; otherwise the same index would miss again
                    // and loop forever.
                    if (merged.size > list.size) {
                        writePreviewCandidates(candidates, merged)
                        // If index is still past the end, this resolves again; each round must add
                        // streams or it stops.
                        playPreview(chan, player, candidates, resolver, trailerRefreshScope, previewStatus, subtitleLanguage, previewAttempt, previewExternalSubs, index, entry, fallbackEntry)
                    } else writePreviewStatus(previewStatus, "No preview available")
                }
            }
        } else writePreviewStatus(previewStatus, "No preview available")
        return
    }
    writePreviewAttempt(previewAttempt, index)
    val tuned = Tuned(chan.number, entry.start, list, index, fallbackEntry)
    // Publish what the preview tuned to.
    SharedPlayback.tuned = tuned
    // The preview has no break, so any break from an earlier tune is cleared.
    SharedPlayback.tunedBreak = null
    Log.i("chanl-play", "preview '${entry.title}' stream #$index (${s.addonName}: ${s.releaseName})")
    // For example, an entry that started 90 s ago starts at 90000 ms, and a future start gives 0.
    startEpisode(
        player, s, entry, tuned,
        readPreviewExternalSubs(previewExternalSubs),
    ) { previewElapsedMs(entry) }
}

/**
 * Time elapsed since [entry] started, never negative.
 */
private fun previewElapsedMs(entry: GuideEntry): Long =
    (System.currentTimeMillis() - entry.startMs).coerceAtLeast(0L)
