package app.chanl.tv.ui.skins

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * One guide skin: optional guide and banner renderers, whether it is [configurable], and a
 * thumbnail for the gallery.
 */
class Skin(
    val id: String,
    val name: String,
    val about: String,
    val guide: (@Composable (GuideSkinState) -> Unit)? = null,
    val banner: (@Composable (BannerState) -> Unit)? = null,
    val configurable: Boolean = false,
    /** Preview of the skin for the gallery card. */
    val thumbnail: @Composable (Modifier) -> Unit = {},
)
