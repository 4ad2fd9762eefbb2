package app.chanl.tv.streams

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun neighbourStreamsSearch(
    scope: CoroutineScope,
    id: String,
    resolver: StreamResolver,
    type: String,
    language: String,
    subtitles: String,
    title: String?,
): List<Stream> = with(scope) {
    // All neighbours are fetched concurrently. awaitAll keeps the neighbourIds order, so the pick
    // below follows that order, not which lookup finished first.
    val neighbours =
        StreamParser.neighbourIds(id).map { n ->
            async { nearStreamsTitleMatch(resolver, type, n, language, subtitles, title) }
        }.awaitAll()
    // Stays empty when no neighbour has a matching stream.
    val found = neighbours.firstOrNull { it.isNotEmpty() }.orEmpty()
    Log.i("chanl-streams", "$id \"$title\": files named for other episodes; " + (if (found.isEmpty()) "not found either side" else "found under ${found[0].releaseName}"))
    MissLog.note(id, "files named for other episodes; " + if (found.isNotEmpty()) "found under ${found[0].releaseName}" else "not found either side")
    found
}
