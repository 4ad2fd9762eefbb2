package app.chanl.tv.ui.skins

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import app.chanl.tv.R
import app.chanl.tv.data.GuideChannel
import app.chanl.tv.ui.hmA

// the pre-rebrand skin
val Chanl09 = Skin(
    key = "chanl-0.9",
    name = "chanl 0.9",
    vibe = "before the rebrand, royal blue",
    viewer = { ChannelTV09() },
    livePlayer = { block, audioSession, channels, boot, clockOffsetMs, onChannelChange ->
        LegacyLivePlayer(block, audioSession, channels, boot, clockOffsetMs, onChannelChange)
    },
)

private const val SLOT_MS = 30L * 60_000L   // one guide-slot, 30 minutes

private const val WINDOW_MS = 3 * SLOT_MS     // the 3-slot window shown at once, 90 minutes

/* chanl 0.9 fonts */

private val Geist09 = FontFamily(
    Font(R.font.geist_regular, FontWeight.Normal),
    Font(R.font.geist_semibold, FontWeight.Bold),
)

/* tnum keeps digits at a fixed width */

private fun sans09(size: TextUnit, color: Color = C09.white, bold: Boolean = true) = TextStyle(
    fontFamily = Geist09,
    fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
    fontSize   = size,
    color      = color,
    fontFeatureSettings = "tnum",
)

/* doto is the "dot-matrix readout" face */

val LegacyDoto = FontFamily(Font(R.font.doto_round_black))

fun legacyDots(size: TextUnit, color: Color = Color.White) = TextStyle(
    fontFamily = LegacyDoto,
    fontSize   = size,
    color      = color,
)

fun legacyChannelColor(channel: GuideChannel): Color {
    // an opaque colour is forced by ORing in full alpha, so "#336699" becomes 0xFF336699 and any
    // alpha in the hex is overridden. a colour that isn't valid hex falls through to the type
    // colour.
    channel.color?.let { hex ->
        hex.removePrefix("#").toLongOrNull(16)
            ?.let { return Color(it or 0xFF000000) }
    }
    return when (channel.type) {
        "live"    -> C09.live
        "archive" -> Color(0xFFB4530F)
        "loop"    -> Color(0xFF13786B)
        else      -> Color(0xFFC23FA8)
    }
}

/* dot-matrix clock: hours, two stacked dots, minutes, then a smaller am/pm suffix sized from the dot */

@Composable
fun LegacyDotClock(ms: Long, size: TextUnit, color: Color = C09.accent, modifier: Modifier = Modifier) {
    val full = hmA(ms)
    val parts = full.split(" ", limit = 2)
    // split on the first space only; with no space, apm is null and no suffix is drawn.
    val (digits, apm) = parts[0] to parts.getOrNull(1)
    // split on the first colon only; with no colon, minutes render as an empty string.
    val (hh, mm) = digits.split(":", limit = 2).let { it[0] to (it.getOrElse(1) { "" }) }
    // the dot diameter is 13% of the font size, e.g. 40sp gives dots of 5.2sp converted to dp.
    // padding and spacing below scale from it.
    val dotSize = with(LocalDensity.current) { (size * 0.13f).toDp() }
    Row(modifier = modifier, verticalAlignment = Alignment.Bottom) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BasicText(hh, style = legacyDots(size, color))
            Column(
                modifier = Modifier.padding(horizontal = 0.6f * dotSize),  // sits between the digits
                verticalArrangement = Arrangement.spacedBy(1.6f * dotSize),
            ) {
                repeat(2) { Box(Modifier.size(dotSize).background(color, CircleShape)) }
            }
            BasicText(mm, style = legacyDots(size, color))
        }
        // the suffix is 42% of the digit size, and its bottom padding lifts it off the baseline of
        // the bottom-aligned row.
        if (apm != null) BasicText(
            text = apm,
            style = legacyDots(size * 0.42f, color),
            modifier = Modifier.padding(start = dotSize * 1.5f, bottom = dotSize * 1.4f),
        )
    }
}

private val ColLeft   = 177.dp

internal val RowGap    = 4.5.dp

private val CellShape  = RoundedCornerShape(6.dp)

private val HeroTextW  = 510.dp

private val HeroPreviewH = 174.dp

private val PreviewShape = RoundedCornerShape(7.5.dp)

// idle preview gradient
private val LegacyPreviewIdle = Brush.linearGradient(
    colors = listOf(Color(0xFF3A6FB8), Color(0xFF14284F), Color(0xFF2A3C7A)),
)
// legacy strip/button/legend
private val BandTop  = Color(0xFF2236D8)
private val BandBottom = Color(0xFF1626A8)

private val StripBg = Color(0xFFC8D0FF)

private val PillBg  = Color(0xFFE8EBFF)
/**
 * alpha E8 leaves the legend slightly see-through.
 */
private val LegendBg = Color(0xE80A1070)
