package app.chanl.tv.ui.skins

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import app.chanl.tv.data.GuideEntry
import app.chanl.tv.ui.VideoSlot
import coil3.compose.AsyncImage

/** Faded backdrop image in the top-right corner for program and live entries. */
@Composable
private fun BoxScope.CornerBackdrop(entry: GuideEntry?) {
    // Other kinds and a missing backdrop draw nothing.
    val backdrop = entry
        ?.takeIf { it.kind == "program" || it.kind == "live" }
        ?.backdrop ?: return
    AsyncImage(
        model = backdrop,
        contentDescription = null,
        modifier = Modifier
            .align(Alignment.TopEnd)
            .fillMaxWidth(0.68f)
            .fillMaxHeight(0.6f)
            .graphicsLayer {
                // DstIn must mask only this image's own layer; without offscreen compositing it
                // would also cut into whatever is drawn behind it.
                compositingStrategy = CompositingStrategy.Offscreen
                alpha = 0.6f
            }
            // Mask the image so it fades out towards the left and bottom edges.
            .drawWithContent {
                drawContent()
                drawRect(
                    Brush.horizontalGradient(
                        0f to Color.Transparent,
                        0.22f to Color.Black.copy(alpha = 0.55f),
                        0.48f to Color.Black,
                    ),
                    blendMode = BlendMode.DstIn,
                )
                drawRect(
                    Brush.verticalGradient(
                        0.45f to Color.Black,
                        1f to Color.Transparent,
                    ),
                    blendMode = BlendMode.DstIn,
                )
            },
        contentScale = ContentScale.Crop,
    )
}

fun videoAspect(v: VideoSize): Float {
    // A zero side, for example before the first frame, falls back to 16:9 instead of dividing by
    // zero.
    if (v.width == 0 || v.height == 0) return 16f / 9f
    // Non-square pixels widen the frame: 1440x1080 with a pixel ratio of 4/3 gives an effective
    // width of 1920, so about 1.78.
    val w = v.width * v.pixelWidthHeightRatio
    // A rotation of 90 or 270 degrees swaps the sides, so 1920x1080 rotated 90 gives 1080/1920 =
    // 0.56, which the clamp raises to 1.2.
    val quarter = (v.unappliedRotationDegrees % 180) != 0
    return (if (quarter) v.height.toFloat() / w else w / v.height)
        .coerceIn(1.2f, 2.6f)
}

/** Live video preview in the hero's top-right corner. */
@Composable
private fun BoxScope.HeroPreview(state: GuideSkinState) {
    val player = state.player
    var target by remember { mutableFloatStateOf(videoAspect(player.videoSize)) }

    androidx.compose.runtime.DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onVideoSizeChanged(v: VideoSize) { target = videoAspect(v) }
        }
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }

    // Animate the displayed aspect ratio towards the latest video aspect.
    val aspect = remember { Animatable(target) }
    // Each new target restarts the animation from the currently shown value.
    LaunchedEffect(target) {
        aspect.animateTo(target, tween(350, easing = FastOutSlowInEasing))
    }

    // Zoom the shared video slot while the preview is shown.
    androidx.compose.runtime.DisposableEffect(Unit) {
        VideoSlot.setZoom(true)
        // Undo the zoom when the preview leaves composition.
        onDispose { VideoSlot.setZoom(false) }
    }

    androidx.compose.foundation.layout.BoxWithConstraints(
        Modifier
            .align(Alignment.TopEnd)
            .fillMaxSize()
            .padding(top = 20.dp, end = 26.dp),
    ) {
        val ratio = aspect.value
        // The width is limited by the height as well, so the box always fits: at a max height of
        // 300dp and a ratio of 1.78 it is about 533dp wide.
        val w = minOf(maxWidth, maxHeight * ratio)
        Box(
            Modifier
                .size(width = w, height = w / ratio)
                .clip(RoundedCornerShape(6.dp))
                .background(Night)
                .videoSurface(ratio, FitMode.CROP, track = true),
        )
    }
}
