/*
 * Formats epoch-millisecond timestamps in the device's default time zone and provides small
 * Compose pieces for a TV screen driven by remote keys. The clock helpers read the mutable
 * top-level use24HourClock flag on every call, so changing it only affects later formatting or
 * recomposition. Clock relies on hmA putting a space before AM/PM in 12-hour mode to split the
 * digits from the suffix. TvButton tracks its own focus and reacts to the keys accepted by
 * isSelect.
 */
package app.chanl.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

// Shared time formatting and small UI helpers.

/** When true, clock formatting uses 24-hour time. */
var use24HourClock: Boolean = false

/**
 * Locale.US fixes the AM/PM text and day names whatever the device locale; clock12 drops the
 * marker, so hm gives "3:05" for 15:05.
 */
private val clock12 = DateTimeFormatter.ofPattern("h:mm", Locale.US)
private val clock12AmPm = DateTimeFormatter.ofPattern("h:mm a", Locale.US)
private val clock24 = DateTimeFormatter.ofPattern("HH:mm", Locale.US)
private val dayFmt = DateTimeFormatter.ofPattern("EEE MMM d", Locale.US) // Fri Jul 4
private val dayShortFmt = DateTimeFormatter.ofPattern("EEE d", Locale.US) // Fri 4

/**
 * The zone is looked up on each call, so a device zone change shows up on the next format.
 */
private fun zoned(ms: Long): ZonedDateTime =
    Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault())

fun hm(ms: Long): String = (if (use24HourClock) clock24 else clock12).format(zoned(ms))

fun hmA(ms: Long): String = (if (use24HourClock) clock24 else clock12AmPm).format(zoned(ms))

fun day(ms: Long): String = dayFmt.format(zoned(ms))

/**
 * Lowercasing turns "Fri 4" into "fri 4".
 */
fun dayShort(ms: Long): String = dayShortFmt.format(zoned(ms)).lowercase()

/**
 * Integer division truncates toward zero: 119999 gives 1, and -30000 gives 0.
 */
fun minutes(ms: Long): Long = ms / 60000

/**
 * Large clock digits with a small lowercase AM/PM suffix.
 * In 24h mode there is no suffix.
 */
@Composable
fun Clock(
    ms: Long,
    size: TextUnit,
    color: Color = Retro.tx,
    modifier: Modifier = Modifier,
    suffixSize: TextUnit = size * 0.29f,
) {
    // "3:05 PM" splits into ["3:05", "PM"], while the 24-hour "15:05" has no space, so there is
    // one part and no suffix is drawn.
    val parts = hmA(ms).split(" ", limit = 2)
    // Both texts align by baseline, so the smaller suffix sits on the digits' baseline instead of
    // at the top of the row.
    Row(modifier, verticalAlignment = Alignment.Top) {
        BasicText(
            parts[0],
            modifier = Modifier.alignByBaseline(),
            style = num(size, color),
        )
        parts.getOrNull(1)?.let { ap ->
            BasicText(
                ap.lowercase(),
                modifier = Modifier
                    .alignByBaseline()
                    .padding(start = 4.dp),
                style = text(suffixSize, color),
            )
        }
    }
}

/** Clock with the date below it, right-aligned. */
@Composable
fun ClockStack(ms: Long) {
    Column(horizontalAlignment = Alignment.End) {
        // The explicit 10.sp overrides the default suffix size of 24 × 0.29 ≈ 6.96.sp.
        Clock(ms, 24.sp, suffixSize = 10.sp)
        BasicText(
            day(ms),
            style = mono(small, Retro.on2, false),
        )
    }
}

/** True for the keys that act as select. */
fun Key.isSelect(): Boolean =
    this == Key.DirectionCenter || this == Key.Enter || this == Key.NumPadEnter

/**
 * A focusable pill button with an optional glyph; fires [onClick] when a
 * select key is released while focused.
 */
@Composable
fun TvButton(label: String, modifier: Modifier = Modifier, icon: Glyph? = null, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    val fg = if (focused) Retro.navy else Retro.white
    // The handler is rebuilt only when onClick changes. The && short-circuits, so onClick fires
    // only on the key-up of a select key, and only that event is reported as consumed.
    val key = remember(onClick) {
        { ev: KeyEvent ->
            ev.type == KeyEventType.KeyUp && ev.key.isSelect().also { if (it) onClick() }
        }
    }
    // onFocusChanged and onKeyEvent sit before focusable so they see this node's focus and keys.
    // Background comes before padding so the pill covers the padded area. 0x26 alpha is about 15%
    // white.
    val pilled = modifier
        .onFocusChanged { focused = it.isFocused }
        .onKeyEvent(key)
        .focusable()
        .background(if (focused) Retro.accent else Color(0x26FFFFFF), CircleShape)
        .padding(horizontal = 13.dp, vertical = 5.dp)
    Row(
        pilled,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The glyph is tinted with fg, so it flips to navy with the label when focused.
        icon?.let { RemoteIcon(it, fg, 12.dp) }
        BasicText(
            label,
            style = mono(body, fg),
        )
    }
}

/** A remote-button glyph followed by a caption. */
@Composable
fun RemoteHint(glyph: Glyph, label: String, color: Color = Retro.muted, size: TextUnit = small) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The hint has no focus or key handling, so it only shows text.
        RemoteIcon(glyph, color, 11.dp)
        BasicText(label, style = mono(size, color, false))
    }
}

/** A small filled pill badge. */
@Composable
fun Tag(text: String, color: Color, modifier: Modifier = Modifier, textColor: Color = Retro.white) {
    Box(
        modifier
            .background(color, CircleShape)
            .padding(horizontal = 7.dp, vertical = 1.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The CircleShape background behind the 7dp by 1dp padding gives the text rounded ends.
        BasicText(text, style = mono(small, textColor))
    }
}
