package app.chanl.tv.ui.skins

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import app.chanl.tv.ui.Glyph
import app.chanl.tv.ui.RemoteIcon

/**
 * Guide and banner composables of the Chanl09 skin, plus a row with the
 * audio and caption icons.
 */
object ComposableSingletonsChanl09 {
    val guideLambda: @Composable (GuideSkinState) -> Unit = { it -> C09Guide(it) }
    /**
     * Passes 105.dp and true where the Chanl05 banner passes null and false.
     */
    val bannerLambda: @Composable (BannerState) -> Unit = { it -> LegacyBanner(it, ::sans09, 105.dp, true) }
    /**
     * Both icons use C09.navy at 16.dp, so they match. spacedBy(12.dp) leaves 12 dp between them,
     * and CenterVertically lines up their centres.
     */
    val rowLambda: @Composable () -> Unit = { Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) { RemoteIcon(Glyph.AUDIO, C09.navy, 16.dp); RemoteIcon(Glyph.CC, C09.navy, 16.dp) } }
}
