package app.chanl.tv.ui.skins

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Guide, banner and board thumbnail composables of the DirecTvClassic skin. */
object ComposableSingletonsDirecTvClassic {
    val guideLambda: @Composable (GuideSkinState) -> Unit = { it -> ClassicGuide(it) }
    val bannerLambda: @Composable (BannerState) -> Unit = { it -> ClassicBanner(it) }
    /**
     * Uses the same argument order as the DirecTv2009 thumb, with colours from Classic.
     * Classic.blue takes the place of its translucent white.
     */
    val boardThumbLambda: @Composable (Modifier) -> Unit = { it -> BoardThumb(it, Classic.black, Classic.list, Classic.blue, Classic.cell) }
}
