package app.chanl.tv.ui.skins

import androidx.compose.runtime.Composable

/**
 * Guide and banner composables of the Chanl05 skin.
 */
object ComposableSingletonsChanl05 {
    /**
     * Unlike the Chanl09 banner, this one passes null and false as the last two arguments.
     */
    val guideLambda: @Composable (GuideSkinState) -> Unit = { it -> C05Guide(it) }
    val bannerLambda: @Composable (BannerState) -> Unit = { it -> LegacyBanner(it, ::sans05, null, false) }
}
