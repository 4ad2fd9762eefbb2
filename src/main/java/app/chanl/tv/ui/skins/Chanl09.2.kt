package app.chanl.tv.ui.skins

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.chanl.tv.data.GuideChannel
import app.chanl.tv.data.programAt

/**
 * The offscreen layer confines DstIn to this element's own pixels; without it the mask would also
 * erase whatever was drawn behind.
 */
fun Modifier.legacyFadeInFromLeft(): Modifier =
    this
        .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        .drawWithContent {
            drawContent()
            // DstIn scales content alpha by the gradient: transparent at x=0, fully opaque from
            // 60% of the width. At width 1000 the fade spans 0 to 600.
            drawRect(
                brush = Brush.horizontalGradient(
                    listOf(Color.Transparent, Color.Black),
                    startX = 0f,
                    endX = size.width * 0.6f,
                ),
                blendMode = BlendMode.DstIn,
            )
        }

val LegacyPreviewIdle: Brush = Brush.verticalGradient(
    listOf(
        Color(0xFF140E26),
        Color(0xFF0B0816),
        Color(0xFF05040B),
    ),
)

@Composable
fun BoxScope.LegacyPreviewProgress(
    channel: GuideChannel,
    nowMs: Long,
    sides: Dp,
    bottom: Dp,
) {
    // No programme at nowMs means no bar is drawn.
    val program = programAt(channel, nowMs)?.entry ?: return
    // Programme elapsed share, clamped to 0..1. Start 0, end 3,600,000, now 900,000 gives 0.25.
    val fraction = ((nowMs - program.startMs).toFloat() /
        (program.endMs - program.startMs)).coerceIn(0f, 1f)
    // matchParentSize overlays the bar without changing the parent's measured size.
    Box(modifier = Modifier.matchParentSize()) {
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(horizontal = sides)
                .padding(bottom = bottom)
                .fillMaxWidth()
                .height(5.dp)
                .background(Color(0x4DFFFFFF)),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(fraction)
                    .fillMaxHeight()
                    .background(C09.accent),
            )
        }
    }
}

@Composable
private fun C09Guide(state: GuideSkinState) {
    Box(modifier = Modifier.fillMaxSize().background(C09.background)) {
        val entry = programAt(state.selected, state.cursorMs)?.entry
        CornerBackdrop(this, entry)
        Column(
            modifier = Modifier.fillMaxSize().padding(start = 26.dp, top = 20.dp, end = 26.dp, bottom = 15.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            HeroPanel(
                state.selected,
                state.cursorMs,
                state.nowMs,
                state.cursorMs > state.nowMs,
                Modifier.fillMaxWidth().height(174.dp),
            )
            // The grid takes the height left after the 174dp hero and spacing.
            TimelineGrid(state, Modifier.weight(1f))
        }
        // Drawn last so the preview sits above the column and backdrop.
        HeroPreview(this, state)
    }
}
