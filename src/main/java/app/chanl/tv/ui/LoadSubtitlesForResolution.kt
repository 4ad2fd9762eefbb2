package app.chanl.tv.ui

import app.chanl.tv.data.GuideEntry
import app.chanl.tv.streams.ExternalSubtitle
import app.chanl.tv.streams.Resolution
import app.chanl.tv.streams.StreamResolver

/**
 * Asks the resolver for subtitles of the entry, passing the top ranked
 * stream of the resolution (if any), and waits for the result.
 */
internal suspend fun loadSubtitlesForResolution(
    resolver: StreamResolver,
    entry: GuideEntry,
    lang: String,
    resolution: Resolution,
): List<ExternalSubtitle> = resolver.subtitles(
    entry.type!!,
    entry.id!!,
    lang,
    resolution.streams.firstOrNull(),
).await()
