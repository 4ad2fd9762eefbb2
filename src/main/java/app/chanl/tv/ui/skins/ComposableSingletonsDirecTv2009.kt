package app.chanl.tv.ui.skins

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** Guide, banner and board thumbnail composables of the DirecTv2009 skin. */
object ComposableSingletonsDirecTv2009 {
    val guideLambda: @Composable (GuideSkinState) -> Unit = { it -> Dtv2009Guide(it) }
    val bannerLambda: @Composable (BannerState) -> Unit = { it -> Dtv2009Banner(it) }
    /**
     * Color(0x40FFFFFF) is white at alpha 0x40, which is 64/255, about 25% opacity. The other
     * three colours are named values.
     */
    val boardThumbLambda: @Composable (Modifier) -> Unit = { it -> BoardThumb(it, Navy, Row, Color(0x40FFFFFF), Focus) }
}
