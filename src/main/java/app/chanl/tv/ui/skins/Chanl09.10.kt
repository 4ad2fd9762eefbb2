package app.chanl.tv.ui.skins

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chanl.tv.ui.Glyph
import app.chanl.tv.ui.day
import app.chanl.tv.ui.hmA
import app.chanl.tv.ui.minutes

private val BandTop = Color(0xFF2236D8)      // blue top
private val BandBottom = Color(0xFF1626A8)   // darker blue bottom
private val StripBg = Color(0xFFC8D0FF)      // pale blue strip
private val LegendBg = Color(0xE80A1070)     // dark navy legend, slightly translucent

/**
 * Legacy banner — three vertically stacked bands: channel header, info strip and hint legend.
 */
@Composable
fun LegacyBanner(
    s: BannerState,
    sans: (TextUnit, Color, Boolean) -> TextStyle,
    numberWidth: Dp?,
    liveWithShow: Boolean,
) {
    val channel = s.channel
    val entry = s.entry
    // Read once, so the day, clock and remaining-time figures all come from the same instant.
    val now = s.nowMs
    Box(Modifier.fillMaxSize()) {
        // Aligned to the top of a full-size Box, so the three bands stack from the top and the
        // space below stays empty.
        Column(Modifier.align(Alignment.TopStart).fillMaxWidth()) {
            // ── Band 1: gradient header. Tile + number/name + heading + language + chevron ──
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(112.dp)
                    .background(Brush.verticalGradient(listOf(BandTop, BandBottom))),
            ) {
                Row(
                    Modifier.fillMaxSize().padding(start = 30.dp, end = 34.dp),
                    horizontalArrangement = Arrangement.spacedBy(18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Channel tile: 105×81
                    ChannelTile(channel, sans, Modifier.width(105.dp).height(81.dp))
                    // Number + name stacked
                    Column(
                        (if (numberWidth != null) Modifier.width(numberWidth) else Modifier)
                            .padding(bottom = 14.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        // The number uses legacyDots rather than the sans style passed in, so it
                        // does not follow the caller's font.
                        BasicText(channel.number.toString(), legacyDots(40.sp, C09.accent))
                        BasicText(
                            channel.name,
                            sans(13.sp, C09.muted, true),
                            maxLines = 1,
                        )
                    }
                    // Heading; "Off air" for slates or a missing entry
                    BasicText(
                        (if (entry?.kind == "slate") "Off air" else entry?.heading) ?: "Off air",
                        sans(26.sp, C09.white, true),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier
                            .weight(1f)
                            .align(Alignment.Bottom)
                            .padding(bottom = 20.dp),
                    )
                    // Language — only if known
                    val lang = s.language
                    // With no language, nothing is drawn here and the heading's weight takes the
                    // freed width.
                    if (lang != null) {
                        BasicText(
                            lang,
                            sans(14.sp, C09.muted, false),
                            modifier = Modifier.align(Alignment.Bottom).padding(bottom = 10.dp),
                        )
                    }
                }
                // Expand chevron
                Chevron(
                    Color.White,
                    Modifier.align(Alignment.CenterEnd).padding(end = 10.dp).alpha(0.45f),
                )
            }

            // ── Band 2: light strip of pills ──
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .background(StripBg)
                    .padding(horizontal = 3.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Day + time  (255 wide)
                Pill(Modifier.width(255.dp), Alignment.Center) {
                    BasicText(day(now) + " · " + hmA(now), sans(16.sp, C09.navy, true))
                }
                // Remaining / running late  (fills)
                Pill(Modifier.weight(1f), Alignment.CenterStart) {
                    // Blank for no entry, for a slate, and for live air unless liveWithShow is set
                    // and the entry has a show. The first figure is the slot length, endMs minus
                    // startMs. The second is the time from now to endMs. Once now reaches endMs
                    // that figure would be zero or negative, so "running long" replaces it.
                    val text = when {
                        entry == null -> ""
                        entry.kind == "slate" -> ""
                        entry.kind == "live" && !(liveWithShow && entry.show != null) -> ""
                        // Past slot end — the air is running behind the schedule.
                        now >= entry.endMs -> minutes(entry.endMs - entry.startMs) + " min · running long"
                        else -> minutes(entry.endMs - entry.startMs) + " min · " + minutes(entry.endMs - now) + " left"
                    }
                    // A single line with the default overflow, so long text is clipped without an
                    // ellipsis.
                    BasicText(text, sans(16.sp, C09.navy, true), maxLines = 1)
                }
                // Episode code  (225)
                Pill(Modifier.width(225.dp), Alignment.CenterEnd) {
                    // Empty when there is no entry or no code. The pill keeps its 225 dp, so the
                    // other pills do not shift.
                    BasicText(entry?.episodeCode ?: "", sans(16.sp, C09.navy, true))
                }
                // Trailing pill  (112)
                Pill(Modifier.width(112.dp), Alignment.Center) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { }
                }
            }

            // ── Band 3: hints legend ──
            Box(
                Modifier
                    .padding(start = 66.dp, top = 6.dp, end = 66.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(6.dp))
                    .background(LegendBg)
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            ) {
                Row(
                    Modifier,
                    horizontalArrangement = Arrangement.spacedBy(22.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Both hints use the OK glyph: a press opens info and a hold opens options.
                    Hint(Glyph.OK, "Info", sans)
                    Hint(Glyph.OK, "Hold for options", sans)
                    Hint(Glyph.UP_DOWN, "Channels", sans)
                    // The weighted spacer takes the Row's leftover width, pushing the audio hint
                    // to the right edge of the legend.
                    Spacer(Modifier.weight(1f))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Chevron(C09.muted)
                        BasicText(
                            "Audio, subtitles, sources",
                            sans(13.sp, C09.muted, false),
                        )
                    }
                }
            }
        }
    }
}
