package app.chanl.tv.ui.skins

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em

import app.chanl.tv.data.GuideEntry
import app.chanl.tv.ui.use24HourClock

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * One guide skin: optional guide and banner renderers, whether it is [configurable], and a
 * thumbnail for the gallery.
 */
class Skin(
    val id: String,
    val name: String,
    val about: String,
    val guide: (@Composable (GuideSkinState) -> Unit)? = null,
    val banner: (@Composable (BannerState) -> Unit)? = null,
    val configurable: Boolean = false,
    /** Preview of the skin for the gallery card. */
    val thumbnail: @Composable (Modifier) -> Unit = { BoardThumb(it) },
)

// Board coordinates are authored at 1280x720 and scaled to the real screen by
// one factor, so every board keeps its proportions on any display.

const val GUIDE_ROWS = 6

/**
 * Locale.US keeps day names and digits fixed whatever the device language.
 */
private val dayFmt = DateTimeFormatter.ofPattern("EEE", Locale.US)
private val dateFmt = DateTimeFormatter.ofPattern("EEE M/d", Locale.US)
private val h12Fmt = DateTimeFormatter.ofPattern("h:mm", Locale.US)
private val h24Fmt = DateTimeFormatter.ofPattern("HH:mm", Locale.US)
/**
 * Times follow the device's current time zone.
 */
fun zoned(ms: Long): ZonedDateTime =
    Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault())

/**
 * The 12-hour form adds "a" before noon and "p" after, so 13:05 reads "1:05p" and 00:30 reads
 * "12:30a".
 */
fun boxTime(ms: Long): String =
    if (use24HourClock) h24Fmt.format(zoned(ms)) else h12Fmt.format(zoned(ms)) + if (zoned(ms).hour < 12) "a" else "p"

fun boxDay(ms: Long): String = dayFmt.format(zoned(ms))
fun boxDate(ms: Long): String = dateFmt.format(zoned(ms))

/**
 * Two or more words give their initials, and a single word gives the name itself, cut to four
 * characters. "Channel Four News" becomes "CFN" and "movies" becomes "MOVI".
 */
fun callsign(name: String): String =
    name.split("\\s+".toRegex()).filter { it.isNotBlank() }
        .let { w -> (if (w.size >= 2) w.joinToString("") { it.take(1) } else name).take(4).uppercase(Locale.ROOT) }

/** A guide cell's title: kind-aware, so filler/slate cells read as themselves. */
fun cellTitle(e: GuideEntry): String = when (e.kind) {
    "slate" -> "Off air"
    "filler" -> "Bumpers"
    else -> e.heading
}

// --- the board -----------------------------------------------------------

const val WINDOW_MIN = 144L

/** Per-font optical vertical lift, in em, applied by [Txt]. */
internal val lifts = mutableMapOf<FontFamily, Float>()

/** Lays out a 1280x720 board, scaled to fit and centred on the screen. */
@Composable
fun BoardBox(background: Color, content: @Composable (Board) -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize().background(background)) {
        // The smaller of the two ratios wins, so the board always fits whole. At 1920x1200 dp, s =
        // min(1.5, 1.667) = 1.5, giving a 1920x1080 board with 60 dp bands above and below.
        val s = minOf(maxWidth.value / 1280f, maxHeight.value / 720f)
        Box(Modifier.align(Alignment.Center).size((1280f * s).dp, (720f * s).dp)) {
            content(Board(s, LocalDensity.current))
        }
    }
}

/** A themed text style with sizes in board units. */
fun Board.style(
    font: SkinFont,
    size: Number,
    color: Color,
    spacingEm: Float,
    lineHeight: Number? = null,
): TextStyle = TextStyle(
    color = color,
    fontSize = t(size),
    fontFamily = font.family,
    letterSpacing = spacingEm.em,
    lineHeight = t(lineHeight ?: size),
    platformStyle = PlatformTextStyle(includeFontPadding = false),
    // Centre the line box and trim its top and bottom padding.
    lineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.Both,
    ),
)

/**
 * Absolute text at board coordinates. With [right], the text is hung from the
 * right and ends [right] from the board's right edge ([boardWidth]); otherwise
 * it starts at [x], optionally within [width].
 */
@Composable
fun Board.Txt(
    text: String,
    x: Number,
    y: Number,
    st: TextStyle,
    width: Number? = null,
    right: Number? = null,
    maxLines: Int = 1,
    boardWidth: Number = 1280,
) {
    // Lift the line box by this font's optical offset (see [lifts]).
    val b = this
    val d = LocalDensity.current
    // The font size is converted to dp so the lift is in the same unit as the offset.
    val fontDp = with(d) { st.fontSize.toDp().value }
    // Fonts without an entry in lifts get no lift. A 20 dp font with a 0.1 em lift is raised by 2
    // dp.
    val lift = fontDp * (lifts[st.fontFamily] ?: 0f)
    // The box spans from the left edge to boardWidth - right, for example 1280 - 40 = 1240, and
    // TopEnd alignment ends the text there.
    if (right != null) {
        // Laid out inside a row reaching from the left edge, hung from its right end.
        Box(
            Modifier.offset(0.dp, b.x(y) - lift.dp).width(b.x(boardWidth.toFloat() - right.toFloat())),
            contentAlignment = Alignment.TopEnd,
        ) { BasicText(text, style = st, softWrap = false, maxLines = maxLines) }
        // Returning here keeps the left-anchored layout below from drawing the text a second time.
        return
    }
    // Wrap only when more than one line is allowed.
    val m = Modifier.offset(b.x(x), b.x(y) - lift.dp)
    BasicText(
        text,
        width?.let { m.width(b.x(it)) } ?: m,
        style = st,
        overflow = TextOverflow.Ellipsis,
        softWrap = maxLines > 1,
        maxLines = maxLines,
    )
}

@Composable
fun Board.Rect(x: Number, y: Number, w: Number, h: Number, color: Color, shape: Shape = RectangleShape) {
    val b = this
    Box(Modifier.offset(b.x(x), b.x(y)).size(b.x(w), b.x(h)).background(color, shape))
}

/** A row of widgets hung from the right, ending [right] from the board's right edge. */
@Composable
fun Board.RightRow(y: Number, right: Number, boardWidth: Number = 1280, content: @Composable () -> Unit) {
    val b = this
    Box(
        Modifier.offset(0.dp, b.x(y)).width(b.x(boardWidth.toFloat() - right.toFloat())),
        contentAlignment = Alignment.TopEnd,
    ) { Row { content() } }
}

@Composable
fun Board.Gap(px: Number) {
    val b = this
    Spacer(Modifier.width(b.x(px)))
}

// --- thumbnail -----------------------------------------------------------

/** A small sketch of a board: a top band over a grid with one highlighted cell. */
@Composable
fun BoardThumb(
    modifier: Modifier,
    top: Color = Color(0xFF2A2D3A),
    grid: Color = Color(0xFF3A3E50),
    line: Color = Color(0x33FFFFFF),
    focus: Color = Color(0xFF8A8FA8),
) {
    Canvas(modifier.background(top)) {
        // The top band takes 46% of the height, and the rest is split into four rows. At 100 px
        // tall, that is 46 px plus rows of 13.5 px.
        val h = size.height * 0.46f
        drawRect(grid, Offset(0f, h), Size(size.width, size.height - h))
        val rh = (size.height - h) / 4f
        // Each 2 px divider starts 1 px above its row boundary, so it sits centred on it.
        for (i in 1 until 4) drawRect(line, Offset(0f, i * rh + h - 1f), Size(size.width, 2f))
        drawRect(line, Offset(size.width * 0.28f, h), Size(2f, size.height - h))
        // The focus cell is inset by the 2 px column line and by 1 px top and bottom, so it fits
        // between the dividers.
        drawRect(focus, Offset(size.width * 0.28f + 2f, h + 1f), Size(size.width * 0.4f, rh - 2f))
    }
}
