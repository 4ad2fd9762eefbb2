package app.chanl.tv.streams

import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import app.chanl.tv.data.GuideChannel
import app.chanl.tv.data.GuideEntry
import app.chanl.tv.data.airingAt
import app.chanl.tv.data.clipAt
import app.chanl.tv.data.nextAfter
import app.chanl.tv.ui.SharedPlayback
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Find what every channel is airing now, and the entry up next, and resolve their streams, so tuning to any of them
 * does not start with a fresh search.
 *
 * This runs only while the lifecycle is at least STARTED, three resolves at a time, and again every minute. The
 * effect restarts when the channel list, the resolver or the lifecycle changes, which cancels the running pass.
 */
@Composable
fun KeepChannelsReady(channels: List<GuideChannel>, resolver: StreamResolver?) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Any change to these keys cancels the running pass, and the new effect starts over with a
    // fresh pass at once.
    LaunchedEffect(channels, resolver, lifecycle) {
        val streams = resolver ?: return@LaunchedEffect
        // Dropping below STARTED cancels the loop mid-pass. Coming back starts a new pass at once,
        // not after the remaining wait.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                val started = SystemClock.elapsedRealtime()
                // This scope also waits for the clip lookups, so the pass time and the minute's
                // wait both start after they finish.
                val resolved = coroutineScope {
                    // Fetch the YouTube clips of the break each channel is in or about to reach, alongside the
                    // stream resolves below.
                    val clipsAt = System.currentTimeMillis()
                    launch {
                        channels.forEach { c ->
                            breakClips(c, clipsAt, 90_000L, 3).forEach { YouTube.lookup(it).await() }
                        }
                    }
                    // What each channel is on now and on next.
                    val now = System.currentTimeMillis()
                    // Both what is on now and what is on next are listed, so one show can appear
                    // twice here.
                    val airing = channels.mapNotNull { c -> c.airingAt(now)?.entry?.let { it to c } } +
                        channels.mapNotNull { c -> c.nextAfter(now)?.let { it to c } }
                    val watchable = airing.filter { (e, _) -> e.streamed }
                    // Two channels showing the same title with the same languages resolve only
                    // once.
                    val targets = watchable
                        .map { (e, c) -> listOf(e.type!!, e.id!!, c.audioLanguage, TrackLanguages.subtitleFor(c), e.title) }
                        .distinct()
                    // Each chunk waits for all three before the next starts, so one slow resolve
                    // holds the others back. For example, 7 targets run as 3, 3, then 1.
                    targets.chunked(3).forEach { chunk ->
                        coroutineScope {
                            chunk.map { (type, id, lang, subs, title) ->
                                async {
                                    // A failed title is dropped so it does not fail awaitAll and
                                    // the rest of the pass.
                                    runCatching {
                                        val r = streams.resolve(type!!, id!!, lang, subs, title)
                                        // Subtitles are fetched for the stream the shared pick
                                        // would play.
                                        subs?.let { streams.subtitles(type, id, it, SharedPlayback.withPick(id, r.streams, title).firstOrNull()).await() }
                                        streams.resolveAll(type, id, lang, subs, title)
                                    }
                                }
                            }.awaitAll()
                        }
                    }
                    // This counts titles attempted, not titles resolved.
                    targets.size
                }
                val ms = SystemClock.elapsedRealtime() - started
                Log.i("chanl-net", "channels ready: $resolved shows on ${channels.size} channels in $ms ms")
                // The wait follows the pass, so passes run a minute plus the pass time apart.
                delay(60_000)
            }
        }
    }
}

/**
 * The clips to fetch ahead for what a channel is about to play: the next [n] from the break it is sitting in, or
 * else the first [n] of the break that follows its current programme if that starts within [withinMs].
 */
private fun breakClips(c: GuideChannel, now: Long, withinMs: Long, n: Int): List<String> {
    val slot = c.airingAt(now) ?: return emptyList()
    // Inside a break, start from the clip playing now rather than the break's first clip.
    if (slot.entry.kind == "filler" || slot.entry.isYouTube) {
        val (index, _) = slot.entry.clipAt(slot.offsetMs) ?: return emptyList()
        return slot.entry.clips.orEmpty().drop(index).take(n).map { it.v }
    }
    val next = c.entries.getOrNull(slot.index + 1) ?: return emptyList()
    if (next.kind != "filler" && !next.isYouTube) return emptyList()
    // A break that has already started passes this check, since the difference is negative.
    if (next.startMs - now > withinMs) return emptyList()
    return next.clips.orEmpty().take(n).map { it.v }
}

/**
 * What to say about a title that will not play: the show, the episode for a series, the title with its type and id,
 * and the channel it was on.
 */
fun GuideEntry.missHeading(channel: GuideChannel): String {
    val name = show ?: title
    // A missing episode shows as "?", for example "S2E? ".
    val place = if (season != null) "S${season}E${episode ?: "?"} " else ""
    return "$name $place'$title' ($type $id) on channel ${channel.number}"
}

/**
 * When an aired program will not play, try up to four other programs from the same block on its channel and air the
 * first one that resolves in its slot. The miss is reported either way.
 */
suspend fun StreamResolver.standIn(channel: GuideChannel, entry: GuideEntry, subtitles: String?): Pair<GuideEntry, Resolution>? {
    val blockId = entry.blockId ?: return null
    // Try what airs around the failing slot: earlier ones first, each side nearest by time first.
    val others = channel.entries
        .filter { it.kind == "program" && it.blockId == blockId && it.id != null && it.type != null && it.id != entry.id }
        .distinctBy { it.id }
    val before = others.filter { it.startMs < entry.startMs }.sortedByDescending { it.startMs }
    val after = others.filter { it.startMs > entry.startMs }.sortedBy { it.startMs }
    // Earlier slots come first, so 3 before and 5 after gives all 3 before and the nearest 1
    // after.
    val tries = (before + after).take(4)
    // All the tries at once; the first in order that has streams wins.
    val (alt, resolution) = coroutineScope {
        // All tries resolve at once, but the winner is the first in try order, not the first to
        // finish.
        tries.map { e -> async { e to resolve(e.type!!, e.id!!, channel.audioLanguage, subtitles) } }
            .awaitAll().firstOrNull { it.second.streams.isNotEmpty() }
    } ?: run {
        Log.i("chanl-play", "'${entry.title}' won't play and none of ${tries.size} others from its block would either")
        MissLog.report(entry.missHeading(channel), entry.id, "none of ${tries.size} others from its block played either: off air")
        return null
    }
    Log.i("chanl-play", "'${entry.title}' won't play: airing '${alt.title}' (${alt.id}) from the same block in its slot")
    MissLog.report(entry.missHeading(channel), entry.id, "aired '${alt.title}' (${alt.id}) from the same block instead")
    return entry.copy(
        id = alt.id, type = alt.type, title = alt.title, show = alt.show, season = alt.season,
        episode = alt.episode, year = alt.year, overview = alt.overview, image = alt.image, offset = 0.0,
    ) to resolution
}

/**
 * Warm the channels either side of the selected one: their break clips first, then the stream of whatever is airing
 * on them, handed to [Media.nearby] together with how far into the programme playback would start.
 */
@Composable
fun KeepNeighboursReady(channels: List<GuideChannel>, selected: Int, resolver: StreamResolver?) {
    LaunchedEffect(channels, selected, resolver) {
        val streams = resolver ?: return@LaunchedEffect
        val index = channels.indexOfFirst { it.number == selected }
        // With one channel, it would be its own neighbour.
        if (index < 0 || channels.size <= 1) return@LaunchedEffect
        // This wraps around the ends. For example, index 0 of 5 gives 4 and 1.
        val neighbours = listOf(index - 1, index + 1)
            .map { channels[((it % channels.size) + channels.size) % channels.size] }
            .distinct()
        // Look up the first break clip of each neighbour straight away.
        neighbours.forEach { c -> breakClips(c, System.currentTimeMillis(), 60_000, 1).forEach { YouTube.lookup(it) } }
        // A change of selection during this pause cancels the deeper warm-up.
        delay(1_500)
        // Then warm the next break clip and look up the two after it.
        val now = System.currentTimeMillis()
        neighbours.forEach { c -> breakClips(c, now, 60_000, 3).forEachIndexed { i, v -> if (i == 0) YouTube.warm(v) else YouTube.lookup(v) } }

        // Collected and handed over together in one call.
        val files = ArrayList<Pair<String, Double>>()
        for (c in neighbours) {
            val slot = c.airingAt(now) ?: continue
            if (!slot.entry.streamed) continue
            // Cancellation is rethrown so leaving the effect is not swallowed as a failed resolve.
            val url = runCatching {
                val r = streams.resolve(slot.entry.type!!, slot.entry.id!!, c.audioLanguage, TrackLanguages.subtitleFor(c), slot.entry.title)
                SharedPlayback.withPick(slot.entry.id, r.streams, slot.entry.title).firstOrNull()?.playableUrl
            }.onFailure { if (it is CancellationException) throw it }.getOrNull() ?: continue
            // Where playback would be 15 s from now, as a fraction of the whole programme.
            val at = ((slot.entry.playFromMs + slot.offsetMs + 15_000L).toDouble() /
                (slot.entry.playFromMs + slot.entry.endMs - slot.entry.startMs)).coerceIn(0.0, 1.0)
            // For example, with playFromMs 0, 10 min in, and a 30 min programme: (600000 + 15000)
            // / 1800000 ≈ 0.34.
            files.add(url to at)
        }
        // This is called even when nothing resolved, with an empty list.
        Media.nearby(files)
    }
}
