package app.chanl.tv.ui.skins

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import app.chanl.tv.ui.PreviewBox
import app.chanl.tv.ui.PreviewSkin
import kotlin.math.min

private val HeroTextW = 510.dp
private val HeroPreviewH = 174.dp
private val PreviewShape = RoundedCornerShape(7.5.dp)

@Composable
internal fun BoxWithConstraintsScope.heroPreviewContent(
    animatable: Animatable<Float, *>,
    state: GuideSkinState,
    player: ExoPlayer,
) {
    // Width left beside the hero text; the animated scale is capped so the
    // preview never grows past it.
    val available = maxWidth - 26.dp - HeroTextW - 21.dp
    // Dp divided by Dp gives a plain Float ratio. On a 960dp-wide screen, available is 960 − 26 −
    // 510 − 21 = 403dp, capping scale at 403 / 174 ≈ 2.32.
    val scale = min(animatable.value, available / HeroPreviewH)

    // Shadow comes before clip so it is drawn outside the rounded edge. The border comes after
    // clip and stays within the same shape.
    Box(
        modifier = Modifier
            .align(Alignment.TopEnd)
            .shadow(
                elevation = 14.dp,
                shape = PreviewShape,
            )
            .clip(PreviewShape)
            .border(0.75.dp, Color(0x24FFFFFF), PreviewShape),
        contentAlignment = Alignment.TopStart,
    ) {
        PreviewBox(
            state.previewChannel, state.nowMs, state.resolver, state.settings,
            state.previewActive, player, state.liveUrl, Modifier, PreviewSkin(
                Color(0xFF050A50),
                0.dp,
                HeroPreviewH,
                scale,
                LegacyPreviewIdle
            ),
        )
        // Placed after PreviewBox so the progress draws on top of it.
        LegacyPreviewProgress(this, state.previewChannel, state.nowMs, 12.dp, 12.dp)
    }
}
