/*
 * Holds one skin's fixed colours and background gradient as shared values, which Chanl09Colors
 * repeats unchanged.
 */
package app.chanl.tv.ui.skins

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Colour palette of a skin. */
internal object Chanl05Colors {
    val accent = Color(0xFFFFE14D)
    val navy = Color(0xFF0A1070)
    val muted = Color(0xFFC8D0FF)
    val white = Color.White
    val live = Color(0xFFC8323A)
    val liveOutline = Color(0xFFFF9AA0)
    /**
     * The vertical gradient starts with the first colour at the top.
     */
    val background = Brush.verticalGradient(listOf(Color(0xFF2236D8), Color(0xFF0B1280)))
}
