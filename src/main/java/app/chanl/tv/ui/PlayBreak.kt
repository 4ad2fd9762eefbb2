package app.chanl.tv.ui

import android.util.Log
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import app.chanl.tv.data.GuideChannel
import app.chanl.tv.data.GuideEntry
import app.chanl.tv.data.airingAt
import app.chanl.tv.data.bumperPool
import app.chanl.tv.data.fitBreak
import app.chanl.tv.data.nextAfter
import app.chanl.tv.streams.YouTube

/**
 * Fills the rest of a break with bumpers when a clip failed or an episode ended early.
 */
suspend fun playBreak(
    channel: GuideChannel, ask: SlackAsk,
    fill: FillState, exo: ExoPlayer,
    clipDue: MutableMap<String, List<Long>>,
    behindMs: MutableLongState, driftMs: MutableLongState,
    loadedEntry: MutableState<GuideEntry?>,
    playback: MutableState<Playback>,
) {
    val breaks = channel.breaks
    // break math works in playhead time
    val now = playheadNow(behindMs, driftMs)
    val airing = channel.airingAt(now)
    val entry = airing?.entry
    // A failure reported for a program other than the one loaded is stale: ignore it.
    if (ask.failed && entry != null && entry.kind == "program" && !entry.isYouTube
        && entry.start != loadedEntry.value?.start) return
    // Each further failure in the same break counts a try, and the fourth failure gives up.
    if (ask.failed && fill.breakTried == entry?.start) {
        fill.tries++
        if (fill.tries > 3) {
            // give up on this break and show the card instead
            Log.i("chanl-play", "bumpers keep failing: showing the card for the rest of the break")
            exo.stop()
            playback.value = Playback.Idle
            return
        }
    }
    // A new break resets the count, starting at 1 when this call is itself a failure.
    if (fill.breakTried != entry?.start) { fill.breakTried = entry?.start; fill.tries = if (ask.failed) 1 else 0 }
    val nextShow = channel.nextAfter(now)?.startMs
    // The filler entry right after the airing program, if it has clips.
    val fillerEntry = airing?.takeIf { entry?.kind == "program" }?.let { channel.entries.getOrNull(it.index + 1) }
        ?.takeIf { it.kind == "filler" && !it.clips.isNullOrEmpty() }
    // Leave half a second of margin before the next block.
    val gapMs = (nextShow ?: now) - now - 500
    val wantsBumpers = breaks.enabled && (if (ask.failed) breaks.tv.clipFail else breaks.tv.earlyEnd) == "bumpers"
    val fallback = if (!wantsBumpers || gapMs < breaks.tv.minGap * 1000.0) emptyList() else {
        // An "Up next:" filler's last clip is held back to play last and kept out of the pool.
        val rollSeed = fillerEntry?.clips?.lastOrNull()?.takeIf { fillerEntry.label.startsWith("Up next:") }
        val roll = (fillerEntry?.clips ?: emptyList()).let { if (rollSeed != null) it.dropLast(1) else it }
        val anchor = airing?.takeIf { it.entry.kind == "filler" }?.entry?.clips ?: emptyList()
        val raw = channel.bumperPool().shuffled()
            .filterNot { it.v == rollSeed?.v && it.a == rollSeed?.a }
            .filterNot { YouTube.refusedNow(it.v) } // never queue a clip the service has already refused
        // clips of the filler now airing go to the back
        val fresh = raw.sortedBy { c -> anchor.any { it.v == c.v && it.a == c.a } }
        val base = roll + fresh.filter { rr -> roll.none { it.v == rr.v && it.a == rr.a } }
        // This is the time left after the held clip, and if it is negative only that clip plays.
        val carry = gapMs - (rollSeed?.lengthMs ?: 0L)
        if (carry < 0L) listOfNotNull(rollSeed)
        else fitBreak(base, fresh, carry, breaks.fit) + listOfNotNull(rollSeed)
    }
    Log.i("chanl-play", "${if (ask.failed) "bumpers ran short" else "episode ended early"}: " +
        "${gapMs / 1000} s to the next show, filling with ${fallback.size} bumpers")
    if (fallback.isEmpty()) {
        // on a failure, hold the last picture if the show is close, else stop
        if (ask.failed) {
            val sinceNow = (nextShow ?: now) - now
            if (sinceNow <= breaks.tv.minGap * 1000.0) Log.i("chanl-play", "holding the last bumper's picture $sinceNow ms until the show")
            else { exo.stop(); playback.value = Playback.Idle }
        }
        return // nothing playable
    }
    // Records which entry's break is being filled, for the tuned-break report.
    fill.carry = fillerEntry?.start ?: airing?.entry?.start
    playback.value = Playback.Finding
    clipDue += dueTimes(fallback, fallback.indices.map { it to 0L }, playheadNow(behindMs, driftMs))
    val ok = playClips(exo, fallback, fallback.indices.map { it to 0L }) { s ->
        playback.value = Playback.Bumpers(s.height)
        fill.carry?.let { SharedPlayback.tunedBreak = TunedBreak(channel.number, it, s.height) }
    }
    // A failed play leaves the player stopped, empty and idle.
    if (!ok) { exo.stop(); exo.clearMediaItems(); playback.value = Playback.Idle }
}
