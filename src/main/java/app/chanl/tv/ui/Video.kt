package app.chanl.tv.ui

import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.preload.DefaultPreloadManager
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

import app.chanl.tv.R
import app.chanl.tv.data.Clip
import app.chanl.tv.streams.Media
import app.chanl.tv.streams.YouTube
import app.chanl.tv.streams.YtStream

import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.NextRenderersFactory

import java.io.IOException

import kotlin.math.roundToInt

import kotlinx.coroutines.Deferred

/** How many clips beyond the current one get their stream lookups started. */
private const val LOOKAHEAD = 3

/**
 * Remembers the app's ExoPlayer, built through the break preload manager with the FFmpeg
 * renderer extension enabled, and releases it when it leaves the composition.
 */
@OptIn(UnstableApi::class)
@Composable
fun rememberChanlPlayer(muted: Boolean = false): ExoPlayer {
    val context = LocalContext.current
    val player = remember {
        Media.init(context)
        val preload = DefaultPreloadManager.Builder(context, BreakPreload.target)
            .setMediaSourceFactory(DefaultMediaSourceFactory(Media.live)
                .setLoadErrorHandlingPolicy(Media.retryMore))
            .setLoadControl(Media.loadControl(context))
            .setBandwidthMeter(Media.bandwidth)
            .setRenderersFactory(NextRenderersFactory(context)
                .setExtensionRendererMode(EXTENSION_RENDERER_MODE_ON)
                .experimentalSetEnableMediaCodecVideoRendererPrewarming(true))
        // The player and the preload manager come from the same builder, so they share its load
        // control, bandwidth meter and renderers factory.
        val exo = preload.buildExoPlayer(ExoPlayer.Builder(context))
        BreakPreload.manager = preload.build()
        if (muted) exo.volume = 0f
        // Start every clip on its English audio track.
        exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
            .setPreferredAudioLanguage("en").build()
        exo.addAnalyticsListener(object : AnalyticsListener {
            override fun onLoadError(
                eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo,
                mediaLoadData: MediaLoadData, error: IOException, wasCanceled: Boolean,
            ) {
                // Unwrap up to four levels of the cause chain to see what actually failed.
                val chain = generateSequence(error as Throwable) { it.cause }.take(4)
                    .joinToString(" <- ") { "${it.javaClass.simpleName}: ${it.message}" }
                // The position is the start byte of the failed request within the resource.
                Log.w("chanl-net", "load error at byte ${loadEventInfo.dataSpec.position} of " +
                    "${loadEventInfo.uri.lastPathSegment}: $chain")
            }
            override fun onLoadCompleted(
                eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo,
                mediaLoadData: MediaLoadData,
            ) {
                // Loads are only logged until the current item has rendered its first frame.
                if (SharedPlayback.framed === exo.currentMediaItem) return
                Log.i("chanl-play", "load data ${mediaLoadData.dataType} track ${mediaLoadData.trackType}: " +
                    "${loadEventInfo.loadDurationMs} ms, ${loadEventInfo.bytesLoaded / 1024} KB")
            }
            override fun onVideoInputFormatChanged(
                eventTime: AnalyticsListener.EventTime, format: Format,
                decoderReuseEvaluation: DecoderReuseEvaluation?,
            ) {
                Log.i("chanl-net", "video ${format.height}p ${format.bitrate / 1000} kbps")
            }
        })
        exo
    }
    // Hold the screen awake while playback is wanted and the player is buffering or ready;
    // otherwise release it after 15 s.
    val view = LocalView.current
    DisposableEffect(player, view) {
        val listener = object : Player.Listener {
            override fun onEvents(p: Player, events: Player.Events) {
                // onEvents fires for any batch of events, so the wanted state is worked out again
                // from the player each time rather than from which events arrived.
                if (!p.playWhenReady || (p.playbackState != Player.STATE_READY
                        && p.playbackState != Player.STATE_BUFFERING)) {
                    KeepAwake.release(player, 15_000L)
                    return
                }

                KeepAwake.hold(view, player)
            }
            override fun onRenderedFirstFrame() {
                Log.i("chanl-play", "first frame")
                // Stored as the MediaItem instance and compared by identity, so load logging picks
                // up again as soon as another item becomes current.
                SharedPlayback.framed = player.currentMediaItem
            }
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_BUFFERING)
                    // Whole seconds: 12345 ms logs as 12.
                    Log.i("chanl-play", "buffering at ${player.currentPosition / 1000} s")
                if (state == Player.STATE_READY)
                    // One decimal: 12345 ms becomes 123, then 12.3 s.
                    Log.i("chanl-play", "ready at ${player.currentPosition / 100 / 10.0} s")
            }
        }
        player.addListener(listener)
        onDispose {
            // Removed before the keep-awake release, so no later event can take the hold again.
            player.removeListener(listener)
            // Released without a delay, unlike the 15 s release while the player is idle.
            KeepAwake.release(player)
            BreakPreload.release()
            player.release()
        }
    }
    return player
}

/**
 * Plays the planned clips in order on one player: the first clip with a playable stream starts
 * at its offset, and every later one is appended as another media source. Stream lookups run
 * only [LOOKAHEAD] clips ahead of the clip being queued. Returns whether any clip started.
 */
@OptIn(UnstableApi::class)
suspend fun playClips(
    player: ExoPlayer, clips: List<Clip>, plan: List<Pair<Int, Long>>, onStart: (YtStream) -> Unit,
): Boolean {
    val lookups = ArrayList<Deferred<YtStream?>>()
    var started = false
    plan.forEachIndexed { slot, (clipIndex, offset) ->
        val clip = clips[clipIndex]
        lookUpTo(lookups, plan, clips, slot + 1 + LOOKAHEAD)
        // This index always exists: the call before it started lookups for at least slot + 1
        // entries, in plan order.
        val pending = lookups[slot]
        val waitedMs = System.currentTimeMillis()
        // Sampled before await so the log can tell a lookup that had already finished from one
        // that was waited on.
        val ready = pending.isCompleted
        // A null stream skips the slot. Because started stays false, the next playable clip
        // becomes the first and starts at its own offset.
        pending.await()?.let { stream ->
            if (!started) Log.i("chanl-play", "clip ${clip.v} at $offset ms: lookup " +
                (if (ready) "cached" else "waited ${System.currentTimeMillis() - waitedMs} ms") +
                ", ${if (stream.videos.isEmpty()) "single file" else "dash"}")
            // A first clip joined within its first second may use a preloaded break source;
            // everything else gets a freshly built source.
            val preloaded = if (!started && offset < 1_000) BreakPreload.take(clip, stream) else null
            val source = preloaded ?: BreakPreload.source(clip, stream)
            if (!started) {
                started = true
                // Only the first clip uses its planned offset. Clips added later are appended with
                // addMediaSource.
                player.setMediaSource(source, offset)
                player.prepare()
                player.playWhenReady = true
                onStart(stream)
            }
            else player.addMediaSource(source)
        }
    }
    return started
}

private fun lookUpTo(
    lookups: ArrayList<Deferred<YtStream?>>, plan: List<Pair<Int, Long>>,
    clips: List<Clip>, count: Int,
) {
    // Capped at plan.size, so looking ahead never runs past the plan. From slot 0, lookups for
    // slots 0 to 3 are started. A clip that appears twice in the plan gets a lookup per slot.
    while (lookups.size < minOf(count, plan.size))
        lookups += YouTube.lookup(clips[plan[lookups.size].first].v)
}

/**
 * Hosts Media3's PlayerView, inflated from the app's layout and attached to [player].
 */
@Composable
fun VideoSurface(
    player: ExoPlayer, modifier: Modifier = Modifier,
    onPlayerView: ((PlayerView) -> Unit)? = null,
) = AndroidView(modifier = modifier, factory = { ctx ->
    (LayoutInflater.from(ctx).inflate(R.layout.chanl_player_view, null) as PlayerView).apply {
        // Keep the player view from taking focus in touch mode.
        isFocusableInTouchMode = false
        // Inflated without a parent, the view has no layout params, so they are set here.
        layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        this.player = player
        onPlayerView?.invoke(this)
    }
})

/**
 * The video, placed over [VideoSlot.preview] when not filling and a preview rect is known, and
 * full screen otherwise.
 */
@Composable
fun AppVideo(player: ExoPlayer, fill: Boolean) {
    val rect = VideoSlot.preview
    val sceneOffset = remember { mutableStateOf(Offset.Zero) }
    val gutter = LocalScreenGutter.current
    // Measured larger than the scene by the screen gutter on every side and shifted back by it,
    // so the black backdrop covers the gutter too.
    Box(Modifier.layout { measurable, constraints ->
        val placeable = measurable.measure(Constraints.fixed(
            constraints.maxWidth + gutter.x * 2,
            constraints.maxHeight + gutter.y * 2,
        ))
        // The child is placed at minus the gutter. With a 1920x1080 scene and a gutter of (48,
        // 27), it is measured at 2016x1134 and placed at (-48, -27).
        layout(constraints.maxWidth, constraints.maxHeight) { placeable.place(-gutter.x, -gutter.y) }
    }.onGloballyPositioned { sceneOffset.value = it.positionInRoot() }
        .background(Color.Black), Alignment.TopStart) {
        val geoModifier = if (fill || rect == null) Modifier.fillMaxSize() else with(LocalDensity.current) {
            Modifier
                .offset {
                    // Converts the preview rect from root coordinates to this box. For example,
                    // rect.left 600 minus sceneOffset.x -48 gives 648 px.
                    IntOffset(((rect.left - sceneOffset.value.x)).roundToInt(),
                        ((rect.top - sceneOffset.value.y)).roundToInt())
                }
                .size((rect.right - rect.left).toDp(), (rect.bottom - rect.top).toDp())
        }
        VideoSurface(player, geoModifier) { VideoSlot.view = it }
        // Zoom to fill the preview window when VideoSlot asks for it; otherwise fit.
        val resizeMode = if (!fill && VideoSlot.zoom) AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            else AspectRatioFrameLayout.RESIZE_MODE_FIT
        val surface = VideoSlot.view
        // VideoSlot.view is set from the factory callback. While it is still null, no resize mode
        // is applied in this pass.
        SideEffect { surface?.resizeMode = resizeMode }
    }
}

/**
 * Records this node's bounds in root coordinates as [VideoSlot.preview]. While [showing], its
 * area is cleared with BlendMode.Clear so the video beneath shows through; otherwise it is
 * painted with the [idle] brush.
 */
fun Modifier.videoWindow(showing: Boolean, idle: Brush): Modifier = this
    .onGloballyPositioned { VideoSlot.preview = it.boundsInRoot() }
    .drawBehind {
        // BlendMode.Clear makes the area transparent whatever the color, so the video drawn
        // beneath shows through.
        if (showing) drawRect(Color.Black, blendMode = BlendMode.Clear)
        else drawRect(brush = idle)
    }
