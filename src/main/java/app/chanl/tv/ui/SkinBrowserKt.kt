package app.chanl.tv.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Full-width pill button with a check icon and a single-line label. */
@Composable
private fun PrimaryButton(label: String, focused: Boolean) {
    // Accent is used only if readable against Retro.deep; otherwise the fill is white.
    val bg = if (readable(Retro.accent, Retro.deep)) Retro.accent else Color.White
    val fg = Looks.textOn(bg)
    Row(
        modifier = Modifier.fillMaxWidth().focusRing(focused, CircleShape)
            .background(bg, CircleShape).padding(horizontal = 0.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RemoteIcon(Glyph.CHECK, fg, 22.dp, strokeWidth = 3.2f)
        BasicText(label, style = sans(20.sp, fg), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Abstract thumbnail drawn in the Retro palette. */
@Composable
fun ChanlThumb(modifier: Modifier) {
    val bg = Retro.background; val grid = Retro.grid; val grid2 = Retro.grid2
    val deep = Retro.deep; val accent = Retro.accent; val rule = Retro.rule
    val now = Retro.now; val nowEdge = Retro.nowEdge
    Canvas(modifier) {
        val w = size.width; val h = size.height
        drawRect(bg)
        drawRoundRect(Color.Black, Offset(w * 0.06f, h * 0.08f), Size(w * 0.38f, h * 0.36f), CornerRadius(w * 0.03f))
        val wallTop = h * 0.52f
        drawRect(deep, Offset(0f, wallTop), Size(w, h * 0.06f))
        val stageTop = h * 0.58f
        drawRect(grid, Offset(0f, stageTop), Size(w, h - stageTop))
        // The stage splits into three equal rows; with h = 100, stageTop = 58 and rowH = 14.
        val rowH = (h - stageTop) / 3f
        for (i in 0..2) {
            val ry = stageTop + i * rowH
            // Row blocks stop 1px short of rowH so they leave room for the 1px rule drawn at each
            // row's bottom edge.
            drawRect(if (i == 0) deep else grid2, Offset(0f, ry), Size(w * 0.2f, rowH - 1f))
            drawRect(rule, Offset(0f, ry + rowH - 1f), Size(w, 1f))
        }
        drawRect(accent, Offset(w * 0.2f, stageTop), Size(w * 0.42f, rowH - 1f))
        // The now line runs from 0.52h to 0.52h + 0.48h, reaching the bottom edge.
        val nowX = w * 0.36f; val nowW = 2.dp.toPx(); val nowH = h * 0.48f
        // When nowEdge is set, it is drawn first and 1px wider on each side, so the now line
        // painted over it shows a 1px outline.
        nowEdge?.let { drawRect(it, Offset(nowX - 1f, wallTop), Size(nowW + 2f, nowH)) }
        drawRect(now, Offset(nowX, wallTop), Size(nowW, nowH))
    }
}
