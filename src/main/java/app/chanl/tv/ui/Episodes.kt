package app.chanl.tv.ui

import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import app.chanl.tv.data.GuideEntry
import app.chanl.tv.streams.ExternalSubtitle
import app.chanl.tv.streams.Media
import app.chanl.tv.streams.Stream
import app.chanl.tv.streams.StreamParser
import kotlin.concurrent.thread

// Which part of a multi-episode file is this entry's episode. The guide's
// season/episode is tried first, then the last two ':'-separated parts of its id.
internal fun segmentOf(stream: Stream, entry: GuideEntry): Segment? {
    if (!stream.multiEpisode) return null
    val run = StreamParser.episodeRange(stream.releaseName) ?: return null
    val season = run.first
    val episodes = run.second
    val coords = entry.id?.split(':')?.takeLast(2)
    // Each candidate needs an episode inside the file's range; an unknown season on either side
    // skips the season check.
    listOf(
        entry.season to entry.episode,
        coords?.getOrNull(0)?.toIntOrNull() to coords?.getOrNull(1)?.toIntOrNull(),
    ).forEach { (s, e) ->
        if (e != null && e in episodes && (season == null || s == null || s == season)) {
            // Episode 4 in a file holding episodes 3..5 gives index 1 of count 3.
            return Segment(e - episodes.first, episodes.last - episodes.first + 1)
        }
    }
    return null
}

// Play the entry's stream; once its first frame renders, the stream is recorded
// as a good pick for the entry.
internal fun startEpisode(
    player: ExoPlayer,
    stream: Stream,
    entry: GuideEntry,
    tuned: Tuned,
    subtitles: List<ExternalSubtitle> = emptyList(),
    elapsed: () -> Long,
) {
    // Index 0 is dropped, so a file's first episode plays like a single-episode file, with no wait
    // or seek.
    val segment = segmentOf(stream, entry)?.takeIf { it.index > 0 }
    val id = entry.id
    if (id != null) {
        player.addListener(object : Player.Listener {
            override fun onRenderedFirstFrame() {
                // Removed first so the pick is recorded at most once per start.
                player.removeListener(this)
                // A later tune has replaced this one, so its stream is not recorded.
                if (tuned !== SharedPlayback.tuned) return
                // Recorded on its own thread, off the thread that delivers player callbacks.
                thread(name = "chanl-picks") { SharedPlayback.picks.played(id, stream) }
                Log.i("chanl-streams", "$id last good: ${stream.addonName}: ${stream.releaseName}")
            }
        })
    }

    // Where in its file this entry starts.
    val offset = entry.playFromMs

    // A segmented file starts at 0 because the real position is sought once the duration is known.
    player.setMediaSource(
        Media.program(stream.playableUrl!!, subtitles),
        if (segment != null) 0L else elapsed() + offset,
    )
    player.prepare()
    if (segment == null) {
        tuned.storyStartMs = offset
        if (offset > 0) Log.i("chanl-play", "'${entry.title}' starts ${offset / 1000} s into its file, ${elapsed() / 1000} s into its slot")
        player.playWhenReady = true
        return
    }
    // Hold playback until the duration is known, then seek to this episode's part of the file.
    player.playWhenReady = false
    player.addListener(object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            // Tuned away: stop waiting.
            if (tuned !== SharedPlayback.tuned) { player.removeListener(this); return }
            val duration = player.duration
            // Duration stays unset until the media is ready, so the listener waits for both.
            if (state == Player.STATE_READY && duration != C.TIME_UNSET) {
                player.removeListener(this)
                tuned.storyStartMs = segment.startMs(duration) + offset
                Log.i("chanl-play", "'${entry.title}' is story ${segment.index + 1} of ${segment.count} in '${stream.releaseName}': starting at ${tuned.storyStartMs / 1000} s")
                // Skip ahead by the time the slot has already run.
                player.seekTo(tuned.storyStartMs + elapsed())
                player.playWhenReady = true
            }
        }
    })
}
