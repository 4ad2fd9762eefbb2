package app.chanl.tv.ui

import androidx.compose.runtime.MutableState
import app.chanl.tv.data.GuideEntry
import app.chanl.tv.streams.ExternalSubtitle
import app.chanl.tv.streams.Stream
import app.chanl.tv.streams.StreamResolver

// Loads external subtitles for the entry, using the first stream candidate.
suspend fun loadPreviewSubtitles(
    resolver: StreamResolver,
    entry: GuideEntry,
    language: String,
    candidates: MutableState<List<Stream>>,
): List<ExternalSubtitle> =
    resolver
        .subtitles(entry.type!!, entry.id!!, language, candidates.value.firstOrNull())
        .await()
