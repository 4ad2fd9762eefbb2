package app.chanl.tv.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import app.chanl.tv.data.AppSettings
import app.chanl.tv.data.GuideChannel
import app.chanl.tv.streams.StreamResolver
import kotlin.math.roundToInt

private val TopPadTop = 22.dp
private val TopPadSide = 29.dp

// Preview frame footprint. Width clamps to this, so wider sources fit inside the same
// footprint instead of growing it.
private val PreviewW = 374.4.dp
private val PreviewH = 210.6.dp
private val PreviewShape = RoundedCornerShape(8.5.dp)

/**
 * Width follows the fixed height, capped at the footprint. At density 1, 211 px × 16/9 gives 375,
 * capped to 374; aspect 1.2 gives 253.
 */
private fun Density.previewWidth(aspect: Float): Int = (PreviewH.roundToPx() * aspect)
    .roundToInt()
    .coerceAtMost(PreviewW.roundToPx())

/**
 * Right edge of the visible frame, which sits centred in the footprint. At density 1 with aspect
 * 1.2: 29 + (374 + 253) / 2 = 342.
 */
private fun Density.previewRight(aspect: Float): Int =
    TopPadSide.roundToPx() + (PreviewW.roundToPx() + previewWidth(aspect)) / 2

/** The video's display aspect ratio, clamped to 1.2–2.6; 16:9 when the size is unknown. */
private fun videoAspect(video: VideoSize): Float {
    // Size reads zero before the first frame, and dividing by it would give a non-finite ratio.
    if (video.width == 0 || video.height == 0) return 16f / 9f
    // Scales stored width by pixel shape so non-square pixels show at display width.
    val w = video.width * video.pixelWidthHeightRatio
    // Rotated streams report pre-rotation dims; portrait content must read portrait.
    val display = if (video.unappliedRotationDegrees % 180 != 0) video.height.toFloat() / w else w / video.height
    return display.coerceIn(1.2f, 2.6f)
}

/**
 * The video's true shape, animated on change.
 */
@Composable
private fun rememberPreviewAspect(player: ExoPlayer): Animatable<Float, *> {
    val aspect = remember { mutableFloatStateOf(videoAspect(player.videoSize)) }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                aspect.floatValue = videoAspect(videoSize)
            }
        }
        player.addListener(listener)
        // Detaching here keeps a replaced or disposed player from writing into stale state.
        onDispose { player.removeListener(listener) }
    }
    val animated = remember { Animatable(aspect.floatValue) }
    // Each new target restarts this effect, cancelling the running animation and continuing from
    // its current value.
    LaunchedEffect(aspect.floatValue) { animated.animateTo(aspect.floatValue, tween(350, easing = FastOutSlowInEasing)) }
    return animated
}

/**
 * The hero preview. Width derives from the frame's height, ratio from the video —
 * layout only, so a resolution change re-lays-out instead of recomposing.
 */
@Composable
private fun BoxScope.HeroPreview(
    channel: GuideChannel,
    nowMs: Long,
    resolver: StreamResolver,
    settings: AppSettings,
    active: Boolean,
    player: ExoPlayer,
    liveUrl: suspend (String) -> String?,
    aspect: Animatable<Float, *>,
) {
    // Everything after the layout step is measured at the narrowed size, so shadow, clip and
    // border follow the visible frame rather than the full footprint.
    val mod = Modifier
        .align(Alignment.TopStart)
        .padding(start = TopPadSide, top = TopPadTop)
        .layout { measurable, _ ->
            val height = PreviewH.roundToPx()
            // Reading the animated value here, not in composition, makes each animation frame
            // re-measure only.
            val width = previewWidth(aspect.value)
            val placeable = measurable.measure(Constraints.fixed(width, height))
            // Place inside the full footprint, never past it.
            layout(PreviewW.roundToPx(), height) {
                // Centred horizontally within the full frame width.
                placeable.place((PreviewW.roundToPx() - width) / 2, 0)
            }
        }
        .shadow(14.dp, PreviewShape)
        .clip(PreviewShape)
        .border(0.75.dp, Color(0x24FFFFFF), PreviewShape)
    Box(modifier = mod, contentAlignment = Alignment.TopStart) {
        PreviewBox(channel, nowMs, resolver, settings, active, player, liveUrl, Modifier.fillMaxSize())
    }
}
