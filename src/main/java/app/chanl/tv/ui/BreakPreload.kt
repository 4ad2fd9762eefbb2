package app.chanl.tv.ui

import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.source.ClippingMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.preload.DefaultPreloadManager
import androidx.media3.exoplayer.source.preload.TargetPreloadStatusControl
import app.chanl.tv.data.Clip
import app.chanl.tv.streams.YouTube
import app.chanl.tv.streams.YtStream

/** Buffers the next break's first bumper ahead of time, so the break can start from a
 *  preloaded source. One shared [DefaultPreloadManager], holding at most one item. */
object BreakPreload {
    /**
     * Each preloaded bumper buffers its first 4 s.
     */
    private const val AHEAD_MS = 4_000L

    /**
     * While null, load and take do nothing and return nothing.
     */
    internal var manager: DefaultPreloadManager? = null
    // The single item currently handed to the manager.
    private var loaded: MediaItem? = null

    /** Every preloaded item loads its first [AHEAD_MS]. */
    val target: TargetPreloadStatusControl<Int, DefaultPreloadManager.PreloadStatus> =
        TargetPreloadStatusControl { DefaultPreloadManager.PreloadStatus.specifiedRangeLoaded(AHEAD_MS) }

    /** Media id of a clip: the video plus its start and length. */
    fun key(clip: Clip): String = "${clip.v}@${clip.startMs}+${clip.lengthMs}"

    /** The clip's span of the video as a media source. */
    fun source(clip: Clip, s: YtStream): MediaSource {
        // The media id is key(clip), which is what take matches against later.
        val full = YouTube.mediaSource(clip.v, s, key(clip))
        // Clip covers startMs to startMs + lengthMs, e.g. start 30000 and length 15000 play 30000
        // to 45000 ms of the video.
        return ClippingMediaSource.Builder(full)
            .setStartPositionMs(clip.startMs)
            .setEndPositionMs(clip.startMs + clip.lengthMs).build()
    }

    /** Queue one clip for preloading, replacing whatever was loaded before. */
    fun load(clip: Clip, s: YtStream) {
        val m = manager ?: return
        // If the source cannot be built, nothing changes and the previous item stays loaded.
        val source = runCatching { source(clip, s) }.getOrNull() ?: return
        // The same item is already queued, so it is not removed and re-added.
        if (source.mediaItem == loaded) return
        // The old item is removed first, so the manager never holds more than one.
        loaded?.let(m::remove)
        loaded = source.mediaItem
        m.add(source, 0)
        // Makes the manager re-evaluate and start loading the new item.
        m.invalidate()
        Log.i("chanl-net", "loading the next break's first bumper ahead: ${key(clip)}")
    }

    /** The preloaded source for [clip], if it is the one loaded. */
    fun take(clip: Clip, s: YtStream): MediaSource? {
        // Matches on media id only, so a different span of the same video does not match.
        val id = loaded?.takeIf { it.mediaId == key(clip) } ?: return null
        val promoted = manager?.getMediaSource(id) ?: return null
        Log.i("chanl-net", "break starts on its preloaded bumper")
        return promoted
    }

    /**
     * After this, load and take are no-ops until a new manager is assigned.
     */
    fun release() {
        manager?.release()
        manager = null
        loaded = null
    }
}
