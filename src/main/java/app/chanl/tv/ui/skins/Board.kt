package app.chanl.tv.ui.skins

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

/**
 * A canvas in the design's px space. Sizes and text are both multiplied by [scale] so text
 * grows with the layout.
 */
class Board(private val scale: Float, private val density: Density) {
    /** Design px → dp (geometry/sizes). */
    fun x(px: Number): Dp = (px.toFloat() * scale).dp

    /** Design px → sp (text). */
    fun t(px: Number): TextUnit = with(density) { (px.toFloat() * scale).dp.toSp() }
}
