/*
 * Draws one guide skin's two screens on a fixed 1280-wide design grid: a full program guide and a
 * short channel banner. Both are built from a shared color palette, flat rectangles and text
 * placed at literal coordinates through a Board. The guide fills a header about the airing under
 * the cursor on the selected channel and sizes the live preview from the video ratio. It then lays
 * the other header widths around that preview and draws a time bar and channel rows whose program
 * chips map each minute to 7.4 units of x. The banner reuses the same background image, title band
 * and list bar helpers, and adds the logo, the channel, the language and small icons drawn from
 * paths.
 */
package app.chanl.tv.ui.skins

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.em
import coil3.compose.AsyncImage

import app.chanl.tv.R
import app.chanl.tv.data.cellsIn
import app.chanl.tv.data.programAt
import app.chanl.tv.ui.PreviewBox
import app.chanl.tv.ui.PreviewSkin
import app.chanl.tv.ui.rememberVideoRatio
import app.chanl.tv.ui.use24HourClock
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

private val ClassicFont = SkinFont(family = FontFamily(Font(R.font.noto_display_cond_semibold)), lift = 0.181f)

/**
 * Palette shared by the guide, the banner, the helpers and the thumbnail, so one color change
 * reaches every place that draws it.
 */
private object Classic {
    val text = Color(0xFF_A1_A3_A0)
    val cell = Color(0xFF_9D_9F_9D)
    val blue = Color(0xFF_2B_3B_76)
    val black = Color(0xFF_00_06_0F)
    val band = Color(0xFF_01_05_0E)
    val divider = Color(0xFF_30_36_70)
    val list = Color(0xFF_0F_19_34)
    val gold = Color(0xFF_96_76_00)
}

/**
 * The unnamed false and the thumbnail lambda are positional, so their order must match the Skin
 * parameters that follow banner.
 */
val DirecTvClassic = Skin(
    id = "directv-classic",
    name = "DirecTV classic",
    about = "the late-90s indigo grid",
    guide = { ClassicGuide(it) },
    banner = { ClassicBanner(it) },
    false,
    { BoardThumb(it, Classic.black, Classic.list, Classic.blue, Classic.cell) },
)

@Composable
private fun ClassicGuide(state: GuideSkinState) {
    BoardBox(Color(0xFF_14_1A_54)) { b ->
        val font = ClassicFont
        val t = b.style(font, 24, Classic.text, .010f)
        Image(painter = painterResource(R.drawable.classic_bg), contentDescription = null,
            modifier = Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
        // The header describes whatever airs at the cursor time on the selected channel, not what
        // airs now; with no such airing every block guarded by airing is skipped and the title
        // reads "Off air".
        val program = state.selected.programAt(state.cursorMs)
        val airing = program?.entry
        val videoRatio = rememberVideoRatio(state.player)
        // The preview width follows the video ratio; for 16:9, 187 × 1.778 rounds to 332, so
        // videoW is 338 and programW is 1280 − 66 − 338 = 876, which leaves the preview ending 66
        // units from the right edge.
        val videoW = 6 + (187 * videoRatio).roundToInt()
        val programW = 1280 - 66 - videoW
        // This divider runs from 24 down to 188, through the header and the band.
        b.Rect(199, 24, 3, 164, Classic.divider)
        b.Txt(airing?.let { cellTitle(it) } ?: "Off air", 215, 103,
            b.style(font, 31, Classic.text, .008f), width = 984 - videoW)
        ClassicBand(b, top = 140, width = programW)
        // The band drawn at 140 covers the lower part of the first divider, so the divider is
        // drawn again over it.
        b.Rect(199, 140, 3, 51, Classic.divider)
        b.Txt("${boxDay(state.nowMs)} ${boxTime(state.nowMs)}", 60, 152, t)
        if (airing != null) {
            b.Txt("${boxTime(airing.startMs)} - ${boxTime(airing.endMs)}", 214, 152, t.copy(letterSpacing = .03.em))
            airing.episodeCode?.let {
                // 1204 − videoW equals programW − 10, so the right value is 1280 minus a point 10
                // units left of the preview, and it moves as the preview widens.
                b.Txt(it, x = 0, y = 152, st = b.style(font, 26, Classic.text, .01f), right = 1280 - (1204 - videoW))
            }
        }
        Box(modifier = Modifier.offset(b.x(programW), b.x(36))) {
            PreviewBox(channel = state.previewChannel, nowMs = state.nowMs, resolver = state.resolver,
                settings = state.settings, active = state.previewActive, player = state.player, liveUrl = state.liveUrl,
                modifier = Modifier,
                skin = PreviewSkin(Color(0xFF_4B_51_8B), b.x(3), b.x(187), videoRatio))
        }
        // Builds one line from the parts that exist, joined by spaces: the title in quotes only
        // when a show is set, the year in parentheses, the overview and the comma-joined genres;
        // the result is capped at three lines.
        airing?.let { e ->
            b.Txt(listOfNotNull(e.title?.takeIf { e.show != null }?.let { "\"$it\"" }, e.year?.let { "($it)" },
                e.overview, e.genres?.joinToString(", ")).joinToString(" "),
                65, 206, t.copy(letterSpacing = .052.em, lineHeight = b.t(31.5f)),
                1128 - videoW, maxLines = 3)
        }
        ClassicListRow(b, 307)
        b.Rect(63, 340, 1217, 33, Classic.blue)
        b.Rect(63, 373, 1217, 3, Classic.black)
        b.Txt(boxDate(state.nowMs), 72, 342, t.copy(letterSpacing = (-0.03).em))
        // Half-hour labels; after the first, on-the-hour labels drop their last
        // character unless the 24-hour clock is on.
        for (c in 0 until 4) {
            // The columns are 222 units apart, which is 30 minutes at 7.4 units per minute, so
            // each label sits above its half hour in the grid; 237 is the grid start of 232 plus
            // 5, the same inset as the chip text.
            val ms = state.windowStart + c * 30 * 60_000L
            val at = zoned(ms)
            // Column 0 is never trimmed; if the window starts at 8:30, only the 9:00 label in
            // column 1 and the 10:00 label in column 3 lose their last character.
            val label = if (c > 0 && at.minute == 0 && !use24HourClock) boxTime(ms).dropLast(1) else boxTime(ms)
            b.Txt(label, 237 + c * 222, 342, t)
        }
        b.Txt("-", 1088, 342, t)
        // Each of the two marks is a colored 18-unit disc set 2 units inside a dark 22-unit disc,
        // which leaves a thin rim.
        b.Rect(1112, 344, 22, 22, Color(0xFF_12_1A_3E), shape = CircleShape)
        b.Rect(1114, 346, 18, 18, Color(0xFF_93_13_25), shape = CircleShape)
        b.Txt("+", 1150, 342, t)
        b.Rect(1171, 344, 22, 22, Color(0xFF_12_1A_3E), shape = CircleShape)
        b.Rect(1173, 346, 18, 18, Color(0xFF_00_5F_41), shape = CircleShape)
        // The grid starts at x=232 with 7.4 px per minute.
        val cursorX = (state.nowMs - state.windowStart) / 60_000f * 7.4f + 232f
        // The tick is drawn only inside the grid range, so a now-time outside the window leaves no
        // mark.
        if (cursorX in 232f..1270f) b.Rect(cursorX - 6f, 372, 12, 3, Color.White)

        // Up to six channel rows, starting at firstRow.
        b.Rect(63, 376, 154, 288, Classic.black)
        val windowEnd = state.windowStart + WINDOW_MIN * 60_000L
        val num = b.style(font, 25, Classic.cell, 0f)
        val title = b.style(font, 26, Classic.cell, .01f)
        // Rows sit 48 units apart; the number and callsign tab is 45 tall, and the chips start 3
        // units into the row.
        state.channels.drop(state.firstRow).take(GUIDE_ROWS).forEachIndexed { row, ch ->
            val y = 376 + row * 48
            b.Rect(63, y, 154, 45, Classic.blue,
                shape = RoundedCornerShape(bottomEnd = b.x(12)))
            b.Txt("${ch.number}", 64, y + 5, num)
            b.Txt(callsign(ch.name), 143, y + 5, num.copy(letterSpacing = (-0.012).em),
                width = 72)
            b.Rect(217, y, 1280 - 217, 48, Classic.blue)
            for (cell in ch.cellsIn(state.windowStart, windowEnd)) {
                // The cell is clamped to the window; a cell that does not overlap the window ends
                // up with end <= start and is skipped.
                val start = max(cell.startMs, state.windowStart)
                val end = min(cell.endMs, windowEnd)
                if (end <= start) continue
                // A cell that began before the window is widened left to 217, given a rounded
                // top-left corner and a "< " prefix on its title.
                val atBlockStart = cell.startMs < state.windowStart
                val chipLeft = if (atBlockStart) 217f else 232f + (start - state.windowStart) / 60_000f * 7.4f
                // The 4-unit cut makes the gap between neighbouring chips. For a cell 30 to 60
                // minutes into the window, left is 454 and right is 672. A very short cell can end
                // up with right <= left and is skipped.
                val chipRight = min(1280f, 232f + (end - state.windowStart) / 60_000f * 7.4f - 4f)
                if (chipRight <= chipLeft) continue
                // A chip is highlighted only on the selected channel's row and only when the
                // cursor falls in [startMs, endMs), so at most one cell on that row matches.
                val selected = ch.number == state.selected.number &&
                    cell.startMs <= state.cursorMs && state.cursorMs < cell.endMs
                val tile = if (atBlockStart) RoundedCornerShape(topStart = b.x(13)) else RectangleShape
                Box(modifier = Modifier.offset(b.x(chipLeft), b.x(y + 3))
                    .size(b.x(chipRight - chipLeft), b.x(45)).clip(tile)
                    .background(if (selected) Classic.gold else Classic.black)) {
                    // Dark gradients fade in from the top and left edges of the gold chip.
                    if (selected) {
                        Box(modifier = Modifier.fillMaxSize().background(
                            Brush.verticalGradient(0f to Color(0xC0000000), 0.35f to Color.Transparent)))
                        Box(modifier = Modifier.fillMaxSize().background(
                            Brush.horizontalGradient(0f to Color(0xA0000000), 0.06f to Color.Transparent)))
                    }
                }
                // The text is inset 5 units, and its width is the chip width less 8, floored at 0
                // so a narrow chip never gets a negative width.
                b.Txt((if (atBlockStart) "< " else "") + cellTitle(cell.entry), chipLeft + 5f, y + 13,
                    title.copy(color = if (selected) Color(0xFF_14_11_0A) else Classic.cell),
                    width = max(0f, chipRight - chipLeft - 8f))
            }
        }
    }
}

@Composable
private fun ClassicBanner(state: BannerState) {
    BoardBox(Color.Transparent) { b ->
        val channel = state.channel
        val entry = state.entry
        val nowMs = state.nowMs
        val language = state.language
        val font = ClassicFont
        val t = b.style(font, 24, Classic.text, .010f)
        // The background image is laid out at the full 720 height but clipped to a 140-tall box,
        // so only its top strip shows behind the banner header.
        Box(modifier = Modifier.size(b.x(1280), b.x(140)).clip(RectangleShape)) {
            Image(painter = painterResource(R.drawable.classic_bg), contentDescription = null,
                modifier = Modifier.size(b.x(1280), b.x(720)), contentScale = ContentScale.FillBounds)
        }
        channel.logo?.url?.let { logoUrl ->
            AsyncImage(model = logoUrl, contentDescription = null,
                modifier = Modifier.offset(b.x(61), b.x(30)).size(b.x(98), b.x(98)),
                contentScale = ContentScale.Fit)
        }
        b.Rect(199, 24, 3, 116, Classic.divider)
        b.Txt("${channel.number}", 215, 30, b.style(font, 31, Classic.text, .008f))
        b.Txt(callsign(channel.name), 215, 66, b.style(font, 25, Classic.text, .004f))
        b.Txt(entry?.let { cellTitle(it) } ?: "Off air", 330, 103,
            b.style(font, 31, Classic.text, .008f), width = 760)
        // The language text is right-aligned in the header, level with the title.
        language?.let { b.Txt(it, x = 0, y = 108, st = t, right = 60) }
        ClassicBand(b, top = 140, width = 1280)
        b.Rect(199, 140, 3, 51, Classic.divider)
        // This second divider marks off the icon area to the right of the band.
        b.Rect(1000, 140, 3, 51, Classic.divider)
        b.Txt("${boxDay(nowMs)} ${boxTime(nowMs)}", 60, 152, t)
        // The time range is hidden for an entry whose kind is "live" unless it has a show set.
        if (entry != null && (entry.kind != "live" || entry.show != null)) {
            b.Txt("${boxTime(entry.startMs)} - ${boxTime(entry.endMs)}", 214, 152, st = t.copy(letterSpacing = .03.em))
        }
        entry?.episodeCode?.let { code ->
            b.Txt(code, x = 0, y = 152, st = b.style(font, 26, Classic.text, .01f), right = 291)
        }
        androidx.compose.foundation.Canvas(modifier = Modifier.offset(b.x(1030), b.x(151)).size(b.x(28), b.x(25))) {
            // Path coordinates are on a 24-unit grid scaled to the canvas width; 28 / 24 gives s ≈
            // 1.17, and the closed polygon, a narrow rectangle joined to a tall wedge like a
            // speaker, spans about 21 of the 25 units of height.
            val s = size.width / 24f
            val cc = androidx.compose.ui.graphics.Path().apply {
                moveTo(2 * s, 7 * s); lineTo(7 * s, 7 * s); lineTo(14 * s, 2 * s)
                lineTo(14 * s, 20 * s); lineTo(7 * s, 15 * s); lineTo(2 * s, 15 * s); close()
            }
            drawPath(cc, Classic.text)
        }
        androidx.compose.foundation.Canvas(modifier = Modifier.offset(b.x(1082), b.x(152)).size(b.x(32), b.x(23))) {
            // The envelope-like outline is a stroked box from s to 23s with a V from its top
            // corners to the center.
            val s = size.width / 24f
            drawRect(color = Classic.text, topLeft = androidx.compose.ui.geometry.Offset(s, s),
                size = androidx.compose.ui.geometry.Size(22 * s, 15 * s),
                style = Stroke(width = 2 * s))
            drawPath(androidx.compose.ui.graphics.Path().apply {
                moveTo(s, s); lineTo(12 * s, 9 * s); lineTo(23 * s, s)
            }, Classic.text, style = Stroke(2 * s))
        }
        androidx.compose.foundation.Canvas(modifier = Modifier.offset(b.x(1138), b.x(150)).size(b.x(22), b.x(26))) {
            // On a 20-unit grid, a stroked box from 10s to 22s with an arch above it from 6s to
            // 14s forms a lock-like shape.
            val s = size.width / 20f
            drawRect(color = Classic.text, topLeft = androidx.compose.ui.geometry.Offset(2 * s, 10 * s),
                size = androidx.compose.ui.geometry.Size(16 * s, 12 * s),
                style = Stroke(width = 2.2f * s))
            drawPath(androidx.compose.ui.graphics.Path().apply {
                moveTo(6 * s, 10 * s); lineTo(6 * s, 6 * s); cubicTo(6 * s, 1 * s, 14 * s, 1 * s, 14 * s, 6 * s)
            }, Classic.text, style = Stroke(2.2f * s))
        }
        ClassicListRow(b, top = 195)
    }
}

/** Title band with thin edge lines at its top and bottom. */
@Composable
private fun ClassicBand(b: Board, top: Number, width: Number) {
    // The edge lines sit at top and top + 48, so both 3-unit lines fall inside the 51-unit band.
    b.Rect(0, top, width, 51, Classic.band)
    b.Rect(0, top, width, 3, Color(0xFF_48_4E_85))
    b.Rect(0, top.toFloat() + 48f, width, 3, Color(0xFF_40_45_7F))
}

/** The list bar with its label, hint and icon. */
@Composable
private fun ClassicListRow(b: Board, top: Number) {
    val rowY = top.toFloat()
    // A 4-unit blue line runs just above the bar.
    b.Rect(63, rowY - 4f, 1217, 4, Classic.blue)
    b.Rect(63, rowY, 1217, 33, Classic.list)
    val t = b.style(ClassicFont, 25, Classic.text, .004f)
    b.Txt("List: Channels I Get", 72, rowY + 1f, t)
    // The hint is right-aligned, leaving room for the icon drawn at 1168.
    b.Txt("Press MENU", x = 0, y = rowY + 1f, st = t, right = 113)
    androidx.compose.foundation.Canvas(modifier = Modifier.offset(b.x(1168), b.x(rowY)).size(b.x(46), b.x(33))) {
        // The canvas is 46 wide and the path uses a 46-unit grid, so s is 1 when a unit equals a
        // design unit; the curves fill from x 8 to 46 and the full 33 of height.
        val s = size.width / 46f
        val icon = androidx.compose.ui.graphics.Path().apply {
            moveTo(10 * s, 0f); lineTo(30 * s, 0f)
            cubicTo(44 * s, 4 * s, 46 * s, 14 * s, 38 * s, 22 * s)
            cubicTo(32 * s, 28 * s, 22 * s, 32 * s, 8 * s, 33 * s)
            cubicTo(22 * s, 26 * s, 26 * s, 18 * s, 22 * s, 10 * s)
            cubicTo(20 * s, 5 * s, 16 * s, 2 * s, 10 * s, 0f)
            close()
        }
        drawPath(icon, Classic.blue)
    }
}
