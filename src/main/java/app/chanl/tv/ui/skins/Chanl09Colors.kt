package app.chanl.tv.ui.skins

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Colour palette of a skin, with a translucent cell background. */
internal object Chanl09Colors {
    /**
     * These values repeat the Chanl05Colors palette, so a change to one palette is not mirrored in the other.
     */
    val accent = Color(0xFFFFE14D)
    val navy = Color(0xFF0A1070)
    val muted = Color(0xFFC8D0FF)
    val white = Color.White
    val live = Color(0xFFC8323A)
    val liveOutline = Color(0xFFFF9AA0)
    /** Translucent cell background. */
    val cellBg = Color(0x73050A50)
    val background = Brush.verticalGradient(listOf(Color(0xFF2236D8), Color(0xFF0B1280)))
}
