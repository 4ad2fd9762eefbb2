/*
 * Draws a DirecTV‑style program guide and channel banner on a fixed pixel board, which the Board
 * helpers scale to the screen. The Skin value bundles an id, a display name, a description, the
 * guide composable, the banner composable and a full‑screen background image. The guide reads
 * GuideSkinState (clock, cursor, selected channel, visible time window and channel list). It lays
 * out a ticker, the live preview, a timeline header and up to six channel rows, each row's cells
 * placed from their start and end times. The banner reads BannerState and draws a 960‑wide layout
 * stretched to full width.
 */
package app.chanl.tv.ui.skins

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import app.chanl.tv.R
import app.chanl.tv.data.cellsIn
import app.chanl.tv.data.programAt
import app.chanl.tv.ui.PreviewBox
import app.chanl.tv.ui.PreviewSkin
import app.chanl.tv.ui.rememberVideoRatio

import coil3.compose.AsyncImage

import kotlin.math.roundToInt

// DirecTV 2009 guide and banner, laid out in board pixels.

val DirecTv2009 = Skin(
    "directv-2009", "DirecTV 2009", "the HD guide, circa 2009",
    { Dtv2009Guide(it) },
    { Dtv2009Banner(it) },
) {
    Image(painterResource(R.drawable.dtv2009_bg), null, Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
}

/** DirecTV 2009 Fira Extra Condensed Medium. */
private val Font2009 = SkinFont(FontFamily(Font(R.font.fira_xcond_medium)), 0.1f)

private val Ink = Color(0xFFFFF8F8)
private val Navy = Color(0xFF092450)
/**
 * Fill of each channel row in the grid, also used for the divider under the timeline and under
 * each channel label.
 */
private val Row = Color(0xFF064975)
/**
 * Background of the clock and time pills; the grid's channel labels also use it as their text
 * color.
 */
private val Pill = Color(0xFFB3D2EA)
private val PillText = Color(0xFF064975)
/** Fill behind the focused program cell. */
private val Focus = Color(0xFFF3A317)
private val Footer = Color(0xFF065276)

/**
 * Corners are cut at a third and two thirds of the width and at 30% and 70% of the height, so the
 * shape follows non‑square sizes.
 */
private val OctagonShape = GenericShape { size, _ ->
    val w = size.width
    val h = size.height
    moveTo(w * 0.33f, 0f); lineTo(w * 0.67f, 0f); lineTo(w, h * 0.3f); lineTo(w, h * 0.7f)
    lineTo(w * 0.67f, h); lineTo(w * 0.33f, h); lineTo(0f, h * 0.7f); lineTo(0f, h * 0.3f); close()
}

@Composable
private fun Dtv2009Guide(s: GuideSkinState) {
    BoardBox(Color(0xFF06659B)) { b ->
        val style = b.style(Font2009, 28, Ink, -0.015f)
        val header = b.style(Font2009, 29, Ink, -0.02f)
        Image(painterResource(R.drawable.dtv2009_bg), null, Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)

        // Program under the cursor on the selected channel; when null, the ticker shows "Off air"
        // and the time pill, episode code and description are skipped.
        val airing = s.selected.programAt(s.cursorMs)
        val show = airing?.entry
        val ratio = rememberVideoRatio(s.player)
        // board width taken up by the live preview
        val previewW = (189f * ratio).roundToInt() + 6
        // The guide logo and the ticker's width limit move left by previewW; for a 16/9 ratio,
        // previewW is 336 + 6 = 342 and the logo starts at x 741.
        Image(painterResource(R.drawable.dtv2009_guide_word), "guide",
            Modifier.offset(b.x(1083 - previewW), b.x(39)).size(b.x(113), b.x(51)))

        // top ticker
        b.Txt(show?.let { cellTitle(it) } ?: "Off air", 222, 104,
            style.copy(color = Color(0xFF010000)), 966 - previewW)
        b.Rect(0, 137, 1280, 53, Color.White)
        b.Rect(0, 140, 206, 47, Pill)
        b.Rect(209, 140, 1069, 47, Pill)
        b.Txt("${boxDay(s.nowMs)} ${boxTime(s.nowMs)}", 67, 152, style.copy(color = PillText))
        if (show != null) {
            b.Txt("${boxTime(show.startMs)} - ${boxTime(show.endMs)}", 224, 152, style.copy(color = PillText))
            // right is a margin from the board's right edge, so the episode code ends at x = 1188
            // - previewW.
            b.Txt(show.episodeCode.orEmpty(), 0, 152, style.copy(color = PillText), right = 1280 - (1188 - previewW))
        }

        // Anchored at 1204 - previewW, the box's width of previewW (the scaled 189 plus 3 of frame
        // on each side) ends at x 1204.
        Box(Modifier.offset(b.x(1204 - previewW), b.x(39))) {
            PreviewBox(
                s.previewChannel, s.nowMs, s.resolver, s.settings,
                s.previewActive, s.player, s.liveUrl, Modifier,
                PreviewSkin(Color.White, b.x(3), b.x(189), ratio),
            )
        }
        // channel number pill, then the program description
        b.Rect(1097, 202, 104, 30, Color.White, RoundedCornerShape(topStart = b.x(8)))
        // Right margin 80 ends the number at x 1200, inside the white pill that spans 1097 to
        // 1201.
        b.Txt("${s.previewChannel.number}", 0, 203, style.copy(color = PillText), right = 80)
        if (show != null) {
            // The title is quoted only when the entry has a show; only the first genre is used,
            // and null parts are dropped before the parts are joined with spaces.
            val meta = listOfNotNull(show.title?.takeIf { show.show != null }?.let { "\u201C$it\u201D" }, show.genres?.firstOrNull(),
                show.year?.toString(), show.overview)
            b.Txt(meta.joinToString(" "), 72, 195, style.copy(lineHeight = b.t(33)), 1116 - previewW, maxLines = 3)
        }

        // timeline header: date flag + five half-hour boxes
        b.Rect(72, 309, 1208, 33, Navy, RoundedCornerShape(topStart = b.x(6)))
        b.Txt(boxDate(s.nowMs), 80, 311, header)
        for (i in 0 until 5) {
            // Each header box is 30 minutes later than the previous one, and each sits 221 board
            // pixels to the right.
            val boxT = s.windowStart + i * 30 * 60_000L
            b.Txt(boxTime(boxT), 222 + i * 221, 311, header)
        }
        // divider + now marker
        b.Rect(72, 342, 1208, 3, Row)
        // 7.366667 is 221 pixels per 30 minutes; for example, 45 minutes past windowStart gives
        // 222 + 331.5 = 553.5. The marker is drawn only while that x stays inside the grid.
        val nowBX = 222 + (s.nowMs - s.windowStart) / 60_000f * 7.366667f
        if (nowBX in 222f..1270f) b.Rect(nowBX - 5, 342, 10, 3, Ink)

        // 6 rows
        b.Rect(72, 345, 150, 291, Navy)
        b.Rect(222, 345, 1058, 291, Navy)
        // Top and height of each grid row, indexed by row position, so every visible row index
        // must be below six.
        val rowTops = intArrayOf(348, 397, 445, 494, 543, 590)
        val rowHeights = intArrayOf(46, 45, 46, 46, 44, 43)
        val winEnd = s.windowStart + WINDOW_MIN * 60_000L
        // Rows start at firstRow, which scrolls the grid, and there are at most GUIDE_ROWS of
        // them.
        s.channels.drop(s.firstRow).take(GUIDE_ROWS).forEachIndexed { i, ch ->
            val top = rowTops[i]
            val h = rowHeights[i]
            b.Rect(72, top + 43, 150, 3, Row)
            b.Txt("${ch.number} ${callsign(ch.name)}", 81, top + 6, b.style(Font2009, 30, Pill, -0.02f), 140)
            b.Rect(222, top, 1058, h, Row)
            for (seg in ch.cellsIn(s.windowStart, winEnd)) {
                // Cells are clipped to the window, and a cell with nothing left after clipping is
                // skipped.
                val segStart = seg.startMs.coerceAtLeast(s.windowStart)
                val segEnd = seg.endMs.coerceAtMost(winEnd)
                if (segEnd <= segStart) continue
                val x = 222 + (segStart - s.windowStart) / 60_000f * 7.366667f
                // Capped at the board edge: a program running to 150 minutes past windowStart
                // would reach 222 + 1105 = 1327, and the cap draws it to 1280.
                val x2 = (222 + (segEnd - s.windowStart) / 60_000f * 7.366667f).coerceAtMost(1280f)
                // Focus uses the program's unclipped times, so a program that started before the
                // window still counts as focused when the cursor falls inside it.
                val selected = ch.number == s.selected.number && seg.startMs <= s.cursorMs && s.cursorMs < seg.endMs
                // The highlight stops 3 pixels short of the next cell, except when it reaches the
                // board edge.
                if (selected) b.Rect(x, top, x2 - x - if (x2 < 1280f) 3 else 0, h, Focus)
                // A 3‑pixel navy separator goes just left of each cell that begins inside the
                // window, slightly taller than the row.
                if (segStart > s.windowStart) b.Rect(x - 3, top - 3, 3, 43, Navy)
                // A cell carried over from before the window gets a wider text inset of 19 instead
                // of 8.
                val textX = x + if (segStart == s.windowStart) 19 else 8
                b.Txt(cellTitle(seg.entry), textX, top + 11,
                    style.copy(color = if (selected) Color.Black else Ink), (x2 - textX - 8f).coerceAtLeast(0f))
            }
        }

        // footer: All Channels + skip octagons
        b.Rect(72, 636, 1208, 36, Footer, RoundedCornerShape(bottomStart = b.x(6)))
        b.Txt("All Channels", 82, 641, header.copy(color = Color(0xFFB3D8F0)))
        val footerStyle = header.copy(color = Color(0xFFBCE2FF))
        b.RightRow(641, 112) {
            Octagon(b, Color(0xFFFF0000)); b.Gap(7)
            BasicText("-12hrs", style = footerStyle); b.Gap(19)
            Octagon(b, Color(0xFF0AA85E)); b.Gap(7)
            BasicText("+12hrs", style = footerStyle); b.Gap(19)
            Octagon(b, Color(0xFFDDD73C)); b.Gap(9)
            BasicText("Guide Options", style = footerStyle)
        }
    }
}

@Composable
private fun Octagon(b: Board, color: Color) {
    // The colored octagon is 6 pixels smaller in each direction and centered, which leaves a
    // 3‑pixel dark border.
    Box(Modifier.size(b.x(24), b.x(27)).background(Color(0xFF1F2D3F), OctagonShape), contentAlignment = Alignment.Center) {
        Box(Modifier.size(b.x(18), b.x(21)).background(color, OctagonShape))
    }
}

// ---------------------------------------------------------------- banner ----

@Composable
private fun Dtv2009Banner(s: BannerState) {
    // scaleX of 3/2.25 (that is, 4/3) widens the 960 board to 1280 about the top‑left corner;
    // height is not scaled, so every x below is in 960‑wide units.
    BoardBox(Color.Transparent) { b ->
      val lime = Color(0xFF094B6D)
      // Authored on a 960x720 board, stretched horizontally by 4/3.
      Box(
        Modifier
            .size(b.x(960), b.x(720))
            .graphicsLayer { scaleX = 3f / 2.25f; transformOrigin = TransformOrigin(0f, 0f) },
      ) {
        b.Rect(0, 0, 960, 125, Color(0xDB0C5E87))
        b.Rect(0, 125, 960, 1, Color(0xE623739D))
        s.channel.logo?.url?.let {
            AsyncImage(it, null, Modifier.offset(b.x(68), b.x(43)).size(b.x(53), b.x(56)), contentScale = ContentScale.Fit)
        }
        b.Txt("${s.channel.number}", 146, 46, b.style(Font2009, 32, Color.White, -0.02f))
        val call = callsign(s.channel.name)
        val callS = b.style(Font2009, 25, Color.White, -0.01f)
        // outline pass drawn under the white callsign
        b.Txt(call, 149, 86, callS.copy(color = Color(0xFF2F6F93), drawStyle = Stroke(2.7f)))
        b.Txt(call, 149, 86, callS)
        // The program title is limited to 560 board pixels so it stays clear of the language
        // label.
        b.Txt(s.entry?.let { cellTitle(it) } ?: "Off air", 291, 82,
            b.style(Font2009, 36, Color.White, -0.02f), 560)
        // With boardWidth = 960, right = 97 ends the language at x = 863 on the banner board.
        s.language?.let { b.Txt(it, 0, 89, b.style(Font2009, 29, Color.White, -0.02f), right = 97, boardWidth = 960) }
        // A white rule separates the translucent header from the gray info bar.
        b.Rect(0, 126, 960, 2, Color(0xF2FFFFFF))
        Box(
            Modifier.offset(0.dp, b.x(128)).size(b.x(960), b.x(49)).background(
                Brush.verticalGradient(
                    0f to Color(0xFFDCDBDC), 0.03f to Color(0xFFD0D0D1), 0.05f to Color(0xE6CDCCCE),
                    0.95f to Color(0xE6CDCCCE), 0.97f to Color(0xFFD0D0D1), 1f to Color(0xFFDCDBDC),
                ),
            ),
        )
        // Light vertical seams at x 280 and 720 divide the gray bar into three sections.
        for (seamX in intArrayOf(280, 720)) {
            Box(
                Modifier.offset(b.x(seamX), b.x(128)).size(b.x(6), b.x(49)).background(
                    Brush.horizontalGradient(
                        0f to Color(0xFFD0D0D1), 0.2f to Color(0xFFDCDBDC), 0.35f to Color.White,
                        0.65f to Color.White, 0.8f to Color(0xFFDCDBDC), 1f to Color(0xFFD0D0D1),
                    ),
                ),
            )
        }
        val meta = b.style(Font2009, 27, lime, -0.02f)
        b.Txt("${boxDate(s.nowMs)} ${boxTime(s.nowMs)}", 70, 138, meta)
        s.entry?.let { e ->
            if (e.kind != "live" || e.show != null) {
                b.Txt("${boxTime(e.startMs)} - ${boxTime(e.endMs)}", 295, 138, meta)
            }
        }
        // With a right margin of 250 on the 960 board, the episode code ends at x 710.
        s.entry?.episodeCode?.let { b.Txt(it, 0, 138, meta, right = 250, boardWidth = 960) }
        // speaker
        Canvas(Modifier.offset(b.x(743), b.x(138)).size(b.x(22), b.x(29))) {
            // s converts the 22‑unit drawing into canvas pixels, so the icon scales with the
            // board.
            val s = size.width / 22f
            drawRect(lime, topLeft = Offset(0f, 10 * s), size = Size(3 * s, 10 * s))
            drawPath(Path().apply {
                moveTo(6 * s, 10 * s); lineTo(22 * s, 0f); lineTo(22 * s, 29 * s); lineTo(6 * s, 20 * s); close()
            }, lime)
        }
        // envelope: filled body with a V flap
        Canvas(Modifier.offset(b.x(789), b.x(141)).size(b.x(32), b.x(22))) {
            val s = size.width / 32f
            drawRect(lime)
            drawPath(Path().apply {
                // The flap starts at y = -1, so its stroke runs off the top edge instead of
                // showing a gap there.
                moveTo(1 * s, -1 * s); lineTo(16 * s, 13.5f * s); lineTo(31 * s, -1 * s)
            }, Color(0xFFCDCCCE), style = Stroke(3 * s))
        }
        // padlock: shackle arc over an outlined body
        Canvas(Modifier.offset(b.x(843), b.x(140)).size(b.x(21), b.x(26))) {
            val s = size.width / 21f
            val arc = Path().apply {
                moveTo(4.5f * s, 6.5f * s); cubicTo(4.5f * s, 0.5f * s, 18 * s, 0.5f * s, 18 * s, 6.5f * s)
                lineTo(18 * s, 12 * s)
            }
            // The shackle ends at y 12, where the outlined body begins.
            drawPath(arc, lime, style = Stroke(3 * s))
            drawRect(lime, topLeft = Offset(1.5f * s, 12.5f * s), size = Size(18 * s, 12 * s), style = Stroke(3 * s))
        }

        b.Rect(0, 177, 960, 2, Color(0xF2FFFFFF))
        // Top corners have a 2 radius and bottom corners an 8 radius, so the tab hangs rounded
        // below the white rule.
        b.Rect(71, 179, 818, 40, Color(0xDB094B6D), RoundedCornerShape(b.x(2), b.x(2), b.x(8), b.x(8)))
        val tick = b.style(Font2009, 28.5f, Color(0xFFD0DDE3), -0.02f)
        b.Txt("Favorites List:  All Channels", 86, 188, tick)
        b.RightRow(188, 85, 960) {
            Box(Modifier.size(b.x(19), b.x(24)).background(Color(0xFFFFEA4C), CircleShape)); b.Gap(6)
            BasicText("TV Options", style = tick); b.Gap(16)
            Box(Modifier.size(b.x(19), b.x(24)).background(Color(0xFF1966A0), CircleShape)); b.Gap(9)
            BasicText("Mini Guide", style = tick)
        }
      }
    }
}
