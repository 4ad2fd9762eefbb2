package app.chanl.tv.ui.skins

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chanl.tv.data.GuideChannel
import app.chanl.tv.data.RowArt
import app.chanl.tv.data.cellsIn
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.absoluteValue

private val GridPalette = object {
    val bg = Color(0xFF0A0A0A)
    val white = Color(0xFFFFFFFF)
    val green = Color(0xFF2BD300)
    val red = Color(0xFFE80E21)
    val captionBlack = Color(0xFF000000)

    val paper = Color(0xFFF8F7F5)
    val titleInk = Color(0xFF0E0E0C)
    val bodyInk = Color(0xFF53524E)
    val mutedInk = Color(0xFF8A887E)
}

@Composable
private fun rememberDotMatrix(): TextStyle =
    remember { legacyDots(15.sp, GridPalette.white) }

@Composable
private fun rememberLedMono(): TextStyle =
    remember { ledMono(15.sp, GridPalette.green) }

private val PanelHead = legacyDots(18.sp, GridPalette.red)
private val PanelLabel = ledMono(11.sp, GridPalette.white)
private val PanelValue = ledMono(14.sp, GridPalette.green)

private val ColLeft = 177.dp
private val RowGap = 4.5.dp

private fun colRuled(size: TextUnit): TextStyle =
    rowled(size, GridPalette.titleInk)

private val CellTitle = colRuled(12.sp)

private val CellMeta = rowled(10.sp, GridPalette.bodyInk)

private val CellShape = RoundedCornerShape(6.dp)

/**
 * Any index wraps onto the quartet list, so with four entries index 5 picks entry 1.
 */
private fun channelQuartet(index: Int): List<Color> = quartets[index % quartets.size]

private fun zoneDateLabel(): String {
    val now = OffsetDateTime.now(ZoneId.systemDefault())
    // The month abbreviation follows the default locale and is upper-cased, for example "7 MAR".
    return now.format(DateTimeFormatter.ofPattern("d MMM")).uppercase()
}

/**
 * Any failure to parse, such as an unknown name or a bad hex form, yields the fallback instead of
 * throwing.
 */
private fun parseGuideColor(value: String, fallback: Color): Color = try {
    Color(android.graphics.Color.parseColor(value))
} catch (_: Throwable) {
    fallback
}

private fun averageColor(colors: List<Color>): Color {
    // An empty list falls back to the cell background, so the luminance test still has a colour to
    // read.
    if (colors.isEmpty()) return C09.cellBg
    return Color(
        red = colors.map { it.red }.average().toFloat(),
        green = colors.map { it.green }.average().toFloat(),
        blue = colors.map { it.blue }.average().toFloat(),
    )
}

@Composable
private fun ChannelBanner(
    channel: GuideChannel,
    narrow: Boolean,
    modifier: Modifier,
) {
    val name = channel.name.uppercase()
    // A name of one character or none gets "  TV" appended, so the label is not a lone letter.
    val single = name.length <= 1

    @Composable
    fun LabelText() {
        BasicText(
            text = if (narrow) name.take(3) else if (single) "$name  TV" else name,
            // Clip rather than spill, left-aligned.
            modifier = Modifier.fillMaxWidth().clipToBounds(),
            maxLines = 1,
            style = CellTitle.copy(textAlign = TextAlign.Start),
            overflow = TextOverflow.Clip
        )
    }

    if (narrow) {
        Row(
            modifier = modifier.background(C09.panelBand),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(modifier = Modifier.padding(horizontal = 3.dp).size(40.dp)) {
                CompactWaitingRoomLogo(channel = channel)
            }
            Box(modifier = Modifier.padding(start = 8.dp, top = 1.dp)) { LabelText() }
        }
        // The narrow layout is complete here. Returning skips the two-band column below.
        return
    }

    // Name over the logo line — nothing overlaps.
    Column(modifier = modifier) {
        // Two equal-weight bands split the banner height: the name above and the logo strip below.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = 6.dp, vertical = (1.5).dp),
            contentAlignment = Alignment.CenterStart
        ) { LabelText() }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(GridPalette.bg)
                .padding(horizontal = 6.dp, vertical = 3.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // Channel numbers start at 1 while the quartet index starts at 0.
            val quartet = channelQuartet(channel.number - 1)
            val avg = averageColor(quartet)
            // An average below 0.4 luminance counts as dark and gets a white backing with the
            // "dark" lockup. Otherwise it gets a black backing with the "light" lockup.
            val isDark = avg.luminance() < 0.4f
            val logoBg = if (isDark) GridPalette.white else GridPalette.captionBlack
            Box(
                modifier = Modifier
                    .padding(horizontal = 2.dp)
                    .height(13.dp)
                    .background(logoBg),
                contentAlignment = Alignment.Center
            ) {
                Box(modifier = Modifier.width(30.dp).fillMaxHeight()) {
                    CompactWaitingRoomLogo(
                        channel = channel,
                        modifier = Modifier.align(Alignment.Center).width(25.dp).height(8.dp),
                        lockupVariant = if (isDark) "dark" else "light",
                        backgroundColor = logoBg,
                        contentScale = ContentScale.FillBounds
                    )
                }
            }
        }
    }
}

// One guide row: the channel column, then a 90-minute timeline of programme cells
// with a live marker at the current time.
@Composable
private fun TimelineRow(
    channel: GuideChannel,
    nowMs: Long,
    windowStart: Long,
    cursorMs: Long,
    isSelected: Boolean,
    s: GuideSkinState,
) {
    // The timeline always spans 90 minutes.
    val windowEnd = 5_400_000L + windowStart
    // Cells are recomputed only when the window or channel changes. Ticks of nowMs or cursorMs
    // reuse the cached list.
    val cells = remember(windowStart, channel) { channel.cellsIn(windowStart, windowEnd) }
    Row(
        modifier = Modifier.fillMaxWidth().height(44.dp),
        horizontalArrangement = Arrangement.spacedBy(RowGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier
                .width(ColLeft)
                .fillMaxHeight()
                .background(
                    if (isSelected) C09.accent.copy(alpha = 0.16f) else C09.cellBg,
                    CellShape,
                )
                .padding(start = 9.dp, end = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(7.5.dp),
        ) {
            BasicText(
                text = channel.number.toString(),
                modifier = Modifier.width(28.dp),
                style = legacyDots(15.sp, C09.white),
                softWrap = false,
                maxLines = 1,
            )
            // The selected row passes true for narrow, so it shows the compact
            // logo-and-three-letter banner.
            ChannelBanner(channel, isSelected, Modifier.weight(1f).height(30.dp))
        }
        BoxWithConstraints(Modifier.weight(1f).fillMaxHeight()) {
            val trackWidth = maxWidth
            // The window is half-open, so the marker is drawn only when now falls inside the 90
            // minutes shown.
            if (windowStart <= nowMs && nowMs < windowEnd) {
                Box(
                    Modifier
                        .offset(x = (nowMs - windowStart) / 5_400_000f * trackWidth - 1.dp)
                        .width(2.dp)
                        .fillMaxHeight()
                        .background(C09.live)
                )
            }
            for (cell in cells) {
                // Clamp the cell to the window. A programme running past either edge is drawn only
                // for its visible part.
                val start = maxOf(cell.startMs, windowStart)
                val end = minOf(cell.endMs, windowEnd)
                // Cells that end up zero or negative in width after clamping are skipped.
                if (end <= start) continue
                // True when the programme began before the window, so the cell can show that its
                // start is cut off.
                val clippedStart = cell.startMs < windowStart
                // Only the selected row highlights a cell. The cursor interval is half-open, so at
                // a boundary the later programme wins.
                val underCursor = isSelected && cell.startMs <= cursorMs && cursorMs < cell.endMs
                ProgramCell(
                    cell,
                    clippedStart,
                    isSelected,
                    underCursor,
                    s.settings.rowArt == RowArt.EVERY_ROW ||
                        s.settings.rowArt == RowArt.SELECTED && isSelected,
                    s.settings.guideEpisodes,
                    Modifier
                        .offset(x = (start - windowStart) / 5_400_000f * trackWidth)
                        .width((end - start) / 5_400_000f * trackWidth)
                        .fillMaxHeight()
                        .padding(end = RowGap),
                )
            }
        }
    }
}

private val ShortDays = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

private val GuideArt: Brush = Brush.linearGradient(
    listOf(
        Color(0xFF16132E), Color(0xFF3A1F6B), Color(0xFF4B2BB8),
        Color(0xFFD2554A), Color(0xFFFFA43F),
    )
)

private val quartets: List<List<Color>> = listOf(
    // ── spare ──
    listOf(
        Color(0xFF7A8292),
        Color(0xFFF7F7F3), Color(0xFFE1E1DC), Color(0xFFC8C8C2), Color(0xFFAFAFA8),
    ),
    // ── spare ──
    listOf(
        Color(0xFF7A8292),
        Color(0xFFF7F7F3), Color(0xFFE1E1DC), Color(0xFFC8C8C2), Color(0xFFAFAFA8),
    ),
    // ── spare ──
    listOf(
        Color(0xFF7A8292),
        Color(0xFFF7F7F3), Color(0xFFE1E1DC), Color(0xFFC8C8C2), Color(0xFFAFAFA8),
    ),
    // ── spare ──
    listOf(
        Color(0xFF7A8292),
        Color(0xFFF7F7F3), Color(0xFFE1E1DC), Color(0xFFC8C8C2), Color(0xFFAFAFA8),
    ),
)

private fun stableNumber(value: String): Int {
    var hash = 0
    // Overflow wraps, and absoluteValue at each step folds the running value back so it stays
    // stable for the same input string.
    for (char in value) hash = (hash * 31 + char.code).absoluteValue
    return hash
}
