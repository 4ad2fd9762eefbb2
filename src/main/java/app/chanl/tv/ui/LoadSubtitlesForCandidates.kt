package app.chanl.tv.ui

import androidx.compose.runtime.MutableState
import app.chanl.tv.data.GuideEntry
import app.chanl.tv.streams.ExternalSubtitle
import app.chanl.tv.streams.Stream
import app.chanl.tv.streams.StreamResolver

/**
 * Asks the resolver for subtitles of the entry, passing the top candidate
 * stream (if any), and waits for the result.
 */
internal suspend fun loadSubtitlesForCandidates(
    resolver: StreamResolver,
    entry: GuideEntry,
    lang: String,
    candidates: MutableState<List<Stream>>,
): List<ExternalSubtitle> {
    // An empty candidate list gives null here, so the resolver gets no stream.
    val topStream = candidates.value.firstOrNull()
    // Suspends until the result arrives; later changes to candidates are not seen.
    return resolver.subtitles(
        entry.type!!,
        entry.id!!,
        lang,
        topStream,
    ).await()
}
