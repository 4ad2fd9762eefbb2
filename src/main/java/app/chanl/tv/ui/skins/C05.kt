package app.chanl.tv.ui.skins

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Colour palette of a skin. */
internal object C05 {
    /**
     * Colours are 0xAARRGGBB; the leading FF makes each of these fully opaque.
     */
    val Accent = Color(0xFFFFE14D)
    val Navy = Color(0xFF0A1070)
    val Muted = Color(0xFFC8D0FF)
    val White = Color.White
    val Live = Color(0xFFC8323A)
    val LiveOutline = Color(0xFFFF9AA0)
    val Background = Brush.verticalGradient(listOf(Color(0xFF2236D8), Color(0xFF0B1280)))
}
