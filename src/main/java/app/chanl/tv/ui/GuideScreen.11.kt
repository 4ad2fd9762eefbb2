package app.chanl.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import app.chanl.tv.data.GuideEntry
import kotlin.math.roundToInt

private fun MutableState<Boolean>.readExpanded() = value

private var MutableState<Boolean>.writeExpanded: Boolean get() = value; set(v) { value = v }

// Returns the x position and width of the "now" line; the guide window spans 5,400,000 ms (90 minutes).
private fun Density.nowLine(width: Float, nowMs: Long, windowStart: Long): Pair<Float, Float> {
    val lw = 3.dp.roundToPx().toFloat()
    // Centres the line on now's share of the 90-minute window, snapped to a whole pixel, and not
    // clamped to the width. Example: width 900, 45 minutes in, lw 3 gives 450 - 1.5 = 448.5, which
    // rounds to 449.
    val x = (width * ((nowMs - windowStart) / 5_400_000f) - lw / 2f).roundToInt().toFloat()
    return x to lw
}

private fun DrawScope.drawNowLine(x: Float, lw: Float, top: Float, bottom: Float) {
    val edge = Retro.nowEdge
    // Edge is drawn first, 1px wider on each side, so the main line leaves it as a border.
    if (edge != null) drawRect(edge, Offset(x - 1f, top), Size(lw + 2f, bottom - top))
    drawRect(Retro.now, Offset(x, top), Size(lw, bottom - top))
}

private fun cellSubtitle(e: GuideEntry): String? {
    if (e.kind != "program") return null
    val parts = listOfNotNull(
        e.season?.let { "S$it" },
        e.episode?.let { "E$it" },
        e.title?.takeIf { e.show != null },
    )
    // Genre and year are used only when there is no season, episode or title.
    val line = if (parts.isNotEmpty()) parts else listOfNotNull(e.genres?.firstOrNull(), e.year?.toString())
    // Returns null, not "", when nothing is available.
    return line.joinToString(" · ").takeIf { it.isNotEmpty() }
}
