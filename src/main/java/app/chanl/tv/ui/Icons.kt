/*
 * Draws each remote-control glyph as vector shapes on a Compose Canvas, choosing the shapes with a
 * `when` over `Glyph`. Every coordinate is written in design units and multiplied by one scale
 * factor `s` before drawing. The local helpers `p`, `line` and `arc` share that factor and one
 * `Stroke` built per draw pass, so all outlines get the same width and round ends. Shapes drawn
 * without a stroke style come out filled.
 */
package app.chanl.tv.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Compose Canvas drawings of the remote glyphs.
 * Each glyph is 24×24 design units, scaled into the requested [size]. Strokes
 * use round caps and round joins.
 */
@Composable
fun RemoteIcon(
    glyph: Glyph,
    color: Color = Retro.white,
    size: Dp = 13.dp,
    modifier: Modifier = Modifier,
    weight: Float = 2.2f,
) {
    Canvas(modifier.size(size)) {
        // Pixels per design unit, taken from the width only; `modifier.size(size)` asks for a
        // square box. For example, 24 px gives `s` = 1, and 48 px gives 2.
        val s = this.size.width / 24f
        // The stroke width scales with the icon. With weight 2.2 and `s` = 2 the stroke is 4.4 px
        // wide.
        val stroke = Stroke(
            width = weight * s,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        )
        // Converts a design-unit point to a pixel `Offset`. Used for centres and top-left corners.
        fun p(x: Float, y: Float) = Offset(x * s, y * s)
        // Open polyline through the given design-unit points.
        fun line(vararg pts: Pair<Float, Float>) {
            val path = Path().apply {
                // Needs at least one point, since `pts[0]` is read unconditionally. Every call
                // here passes two or three points.
                moveTo(pts[0].first * s, pts[0].second * s)
                for (i in 1 until pts.size) lineTo(pts[i].first * s, pts[i].second * s)
            }
            // Not closed, so a three-point call draws a chevron rather than a triangle.
            drawPath(path, color, style = stroke)
        }
        // Stroked arc inside the box (x1, y1)-(x2, y2).
        fun arc(x1: Float, y1: Float, x2: Float, y2: Float, start: Float, sweep: Float) =
            drawArc(color, start, sweep, false, p(x1, y1), Size((x2 - x1) * s, (y2 - y1) * s), style = stroke)

        when (glyph) {
            Glyph.OK -> {
                // An outlined ring of radius 10 around a filled dot of radius 4; the dot has no
                // style argument, so it is filled.
                drawCircle(color, 10f * s, p(12f, 12f), style = stroke)
                drawCircle(color, 4f * s, p(12f, 12f))
            }
            Glyph.UP_DOWN -> {
                line(7f to 10f, 12f to 5f, 17f to 10f)
                line(7f to 14f, 12f to 19f, 17f to 14f)
            }
            Glyph.LEFT_RIGHT -> {
                line(10f to 7f, 5f to 12f, 10f to 17f)
                line(14f to 7f, 19f to 12f, 14f to 17f)
            }
            Glyph.UP ->
                line(6f to 15f, 12f to 9f, 18f to 15f)
            Glyph.DOWN ->
                line(6f to 9f, 12f to 15f, 18f to 9f)

            Glyph.BACK -> {
                line(9f to 14f, 4f to 9f, 9f to 4f)
                line(4f to 9f, 14f to 9f)
                // Sweeps from the top (-90°) through the right side to the bottom of the box 8..20
                // × 9..21. Its ends are (14, 9) and (14, 21), where the shaft and the tail line
                // join it.
                arc(8f, 9f, 20f, 21f, -90f, 180f)
                line(14f to 21f, 11f to 21f)
            }

            Glyph.RESTART -> {
                // Starts at 200° and sweeps 290°, leaving a 70° gap. The L-shaped line at the gap
                // forms the arrow head.
                arc(3f, 3f, 21f, 21f, 200f, 290f)
                line(3f to 4f, 3f to 9f, 8f to 9f)
            }

            Glyph.LIVE -> {
                // Closed arrow head.
                val head = Path().apply {
                    // `close()` draws the third edge back to (5, 5), making a triangle.
                    moveTo(5f * s, 5f * s); lineTo(14f * s, 12f * s); lineTo(5f * s, 19f * s); close()
                }
                drawPath(head, color, style = stroke)
                line(19f to 5f, 19f to 19f)
            }

            Glyph.CC -> {
                drawRoundRect(color, p(3f, 5f), Size(18f * s, 14f * s), CornerRadius(2f * s), style = stroke)
                // A start of 45° with a 270° sweep ends at 315°. This leaves the right side open,
                // so each letter reads as a C.
                arc(7.5f, 10f, 11.5f, 14f, 45f, 270f)
                arc(13f, 10f, 17f, 14f, 45f, 270f)
            }

            Glyph.INFO -> {
                drawCircle(color, 10f * s, p(12f, 12f), style = stroke)
                line(12f to 16f, 12f to 11f)
                // A filled dot of radius 1.3 above the stem.
                drawCircle(color, 1.3f * s, p(12f, 8f))
            }
            Glyph.STAR -> {
                // Ten vertices alternating outer tip and inner notch, starting at the top tip (12,
                // 3).
                val pts = listOf(
                    12f to 3f, 14.8f to 8.7f, 21f to 9.6f, 16.5f to 14f, 17.6f to 20.2f,
                    12f to 17.3f, 6.4f to 20.2f, 7.5f to 14f, 3f to 9.6f, 9.2f to 8.7f
                )
                // close the star
                val star = Path().apply {
                    moveTo(pts[0].first * s, pts[0].second * s)
                    // `drop(1)` skips the first vertex, which `moveTo` already placed.
                    for (pt in pts.drop(1)) lineTo(pt.first * s, pt.second * s)
                    close()
                }
                drawPath(star, color, style = stroke)
            }

            Glyph.SCHEDULE -> {
                drawRoundRect(color, p(3f, 4f), Size(18f * s, 16f * s), CornerRadius(2f * s), style = stroke)
                line(3f to 10f, 21f to 10f)
                line(9f to 4f, 9f to 20f)
            }
            Glyph.AUDIO -> {
                val body = Path().apply {
                    moveTo(4f * s, 9f * s)
                    lineTo(8f * s, 9f * s); lineTo(13f * s, 5f * s)
                    lineTo(13f * s, 19f * s); lineTo(8f * s, 15f * s)
                    lineTo(4f * s, 15f * s); close()
                }
                drawPath(body, color, style = stroke)
                // The sound wave is the right-hand portion of the box 12..20 × 7..17, spanning
                // -50° to 50°.
                arc(12f, 7f, 20f, 17f, -50f, 100f)
            }
            Glyph.SOURCES -> {
                line(4f to 6f, 20f to 6f)
                line(4f to 12f, 20f to 12f)
                line(4f to 18f, 14f to 18f)
            }
            Glyph.NEXT ->
                line(9f to 5f, 16f to 12f, 9f to 19f)
            Glyph.PREV ->
                line(15f to 5f, 8f to 12f, 15f to 19f)
            Glyph.CHECK ->
                line(5f to 12.5f, 10f to 17.5f, 19f to 7f)
            Glyph.PLUS -> {
                line(12f to 5f, 12f to 19f)
                line(5f to 12f, 19f to 12f)
            }
            Glyph.QR -> {
                // Three outlined finder squares plus two small filled modules.
                for ((x, y) in listOf(4f to 4f, 14f to 4f, 4f to 14f)) {
                    // Each pair is destructured into its top-left corner, and each outlined square
                    // is 6 units wide.
                    drawRect(color, p(x, y), Size(6f * s, 6f * s), style = stroke)
                }
                // No style argument, so these small modules are filled squares 2.5 units wide.
                drawRect(color, p(14f, 14f), Size(2.5f * s, 2.5f * s))
                drawRect(color, p(18f, 18f), Size(2.5f * s, 2.5f * s))
            }
        }
    }
}
