package app.chanl.tv.streams

import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import app.chanl.stubs.lib.VideoExtractor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

/**
 * YouTube clips: each video's streams looked up once through the extractor, the videos YouTube
 * refuses kept in [refused] (seeded from the account's list, Backend.refusedVideos), and media
 * sources read through [Media]'s disk cache.
 */
@OptIn(UnstableApi::class)
object YouTube {
    /** Why YouTube refused a video, as reported to the account. */
    data class Refusal(val reason: String, val detail: String)

    /** Ids YouTube refuses to play. */
    val refused: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Told of each new refusal (to report it) and of each refused id that plays again (to clear it). */
    @Volatile var onRefused: (String, Refusal) -> Unit = { _, _ -> }
    @Volatile var onCleared: (String) -> Unit = {}

    private val lookups = ConcurrentHashMap<String, Deferred<YtStream?>>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun refusedNow(videoId: String): Boolean = videoId in refused

    /** The video's streams, looked up once per id; null when it can't be played. */
    fun lookup(videoId: String): Deferred<YtStream?> = lookups.computeIfAbsent(videoId) {
        scope.async {
            try {
                val info = VideoExtractor.streamInfo(videoId)
                if (refused.remove(videoId)) onCleared(videoId)
                YtStream(
                    videos = info.videoOnly.map(::format),
                    audio = info.audio.maxByOrNull { it.bitrate }?.let(::format),
                    durationS = info.durationS,
                    fallback = info.muxed.firstOrNull()?.let(::format),
                )
            } catch (e: VideoExtractor.ContentNotAvailableException) {
                Log.i("chanl-yt", "$videoId refused: ${e.reason}")
                if (refused.add(videoId)) onRefused(videoId, Refusal(e.reason, e.message.orEmpty()))
                null
            } catch (e: Exception) {
                // Not a refusal: the next lookup asks again.
                Log.w("chanl-yt", "$videoId lookup failed: ${e.message}")
                lookups.remove(videoId)
                null
            }
        }
    }

    /** Looks the video up and fetches the head of its file ahead. */
    fun warm(videoId: String) {
        scope.launch { lookup(videoId).await()?.let { s -> (s.videos.firstOrNull() ?: s.fallback)?.let { Media.preload(it.url) } } }
    }

    /** The first offered video with the audio, else the progressive fallback, as one source with [mediaId]. */
    fun mediaSource(videoId: String, stream: YtStream, mediaId: String): MediaSource {
        val factory = ProgressiveMediaSource.Factory(Media.cached)
        fun source(f: YtFormat) = factory.createMediaSource(MediaItem.Builder().setUri(f.url).setMediaId(mediaId).build())
        val video = stream.videos.firstOrNull()
            ?: return source(stream.fallback ?: error("$videoId: nothing playable"))
        return MergingMediaSource(*listOfNotNull(video, stream.audio).map(::source).toTypedArray())
    }

    private fun format(f: VideoExtractor.Format) = YtFormat(
        f.itag, f.url, f.mime, f.codec, f.bitrate, f.width, f.height, f.fps, f.init, f.index,
        f.sampleRate, f.channels, f.lang,
    )
}
