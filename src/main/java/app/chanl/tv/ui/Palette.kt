package app.chanl.tv.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * The colours and brushes the chrome is drawn with, held as one value so a whole look can be
 * swapped in a single place.
 */
data class Palette(
    val surf: Brush,
    val on: Color,
    val on2: Color,
    val acc: Color,
    val accOn: Color,
    val deep: Color = Ink,
    val deepOn: Color = Paper,
    val hi: Color = acc,
    val tx: Color = acc,
    val grid: Color = Paper,
    val grid2: Color = Color.White,
    val gridOn: Color = Ink,
    val rule: Color = Color(0xFFCDD0D6),
    val mut: Color = Color(0xFF5D6172),
    val pole: Brush,
    val now: Color = c(0xFF1F1F),
    val nowEdge: Color? = null, // optional second "now" colour; null when unused
    val strip: Color = Paper,
    val stripOn: Color = Ink,
)
