/*
 * Draws the "chanl 0.5" TV guide skin in Jetpack Compose: a top bar, a hero panel for the selected
 * channel and a three-slot timeline grid. Chanl05Guide stacks TopBar, HeroPanel and TimelineGrid
 * in one column, and all three read the same GuideSkinState. The grid shows up to seven channel
 * rows starting at state.firstRow. Each row places its program cells by their share of a 90-minute
 * window that begins at state.windowStart. All text styles come from mono05 and sans05, which
 * share one builder, so the two differ only in font family.
 */
package app.chanl.tv.ui.skins

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.chanl.tv.R
import app.chanl.tv.data.GuideChannel
import app.chanl.tv.data.RowArt
import app.chanl.tv.data.TimelineCell
import app.chanl.tv.data.cellsIn
import app.chanl.tv.data.nextAfter
import app.chanl.tv.data.programAt
import app.chanl.tv.ui.Glyph
import app.chanl.tv.ui.PreviewBox
import app.chanl.tv.ui.PreviewSkin
import app.chanl.tv.ui.RemoteIcon
import app.chanl.tv.ui.day
import app.chanl.tv.ui.hm
import app.chanl.tv.ui.hmA
import app.chanl.tv.ui.minutes

import coil3.compose.AsyncImage

// One timeline slot is 30 minutes; the grid shows three of them.
private const val SLOT_MS = 1_800_000L
/**
 * WINDOW_MS equals 3 * SLOT_MS (5,400,000 ms, or 90 minutes). TimelineRow takes the window end
 * from it but computes positions by dividing by 3 * SLOT_MS, so the two must be changed together.
 */
private const val WINDOW_MS = 5_400_000L

/**
 * chanl 0.5: the first guide, with a CHANL title plate, an accent-bordered
 * hero panel and a three-slot timeline grid.
 */
val Chanl05 = Skin(
    "chanl-0.5",
    "chanl 0.5",
    "the first guide, CHANL plate",
    { Chanl05Guide(it) },
    { LegacyBanner(it, ::sans05, null, false) },
    thumbnail = { BasicText("CHANL", style = sans05(Title, Chanl05Colors.accent)) },
)

/**
 * Only the Normal and Bold weights are mapped to font resources, and mono05 and sans05 only ever
 * ask for one of these two through their bold flag.
 */
private val Geist05 = FontFamily(
    Font(R.font.geist_regular, FontWeight.Normal),
    Font(R.font.geist_semibold, FontWeight.Bold),
)
private val GeistMono05 = FontFamily(
    Font(R.font.geist_mono_regular, FontWeight.Normal),
    Font(R.font.geist_mono_semibold, FontWeight.Bold),
)

private val Small = 9.sp    // meta small
private val Body = 11.sp    // meta / chrome
private val Title = 13.sp   // program title / banner
/**
 * ColCh sets the width of both the header's "Ch" label and each row's number, which keeps that
 * column aligned between header and rows.
 */
private val ColCh = 45.dp   // channel number column
/**
 * The header's "Channel" label is exactly ColName wide, while each row uses a banner of ColName -
 * 10.dp plus a 10.dp spacer, so both add up to the same width.
 */
private val ColName = 190.dp
/**
 * These tabs are display only: TopBar always draws index 0 as the active tab, and no selection
 * state is kept.
 */
private val Tabs = listOf("Live", "Favorites", "Plugins", "Settings")

/**
 * Base builder for every text style here. A true bold value gives FontWeight.Bold, which picks the
 * semibold font resource from the family.
 */
private fun mono05(size: TextUnit, color: Color = Chanl05Colors.white, bold: Boolean = true) =
    TextStyle(
        color = color, fontSize = size,
        fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        fontFamily = GeistMono05,
    )

/**
 * Builds the full mono05 style and then swaps only the font family, so the defaults (white, bold)
 * stay the same for both.
 */
private fun sans05(size: TextUnit, color: Color = Chanl05Colors.white, bold: Boolean = true) =
    mono05(size, color, bold).copy(fontFamily = Geist05)

/**
 * The grid's weight(1f) gives it whatever height remains after the 38dp top bar, the 174dp hero,
 * 22dp of vertical padding and two 8dp gaps.
 */
@Composable
fun Chanl05Guide(s: GuideSkinState) = Column(
    modifier = Modifier
        .fillMaxSize()
        .background(Chanl05Colors.background)
        .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 14.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
) {
    TopBar(s.nowMs)
    HeroPanel(s, Modifier.fillMaxWidth().height(174.dp))
    TimelineGrid(s, Modifier.weight(1f))
}

/**
 * Lays out, from left to right, the wordmark plate, the tab strip with its hint and, pushed to the
 * far right, the clock and day.
 */
@Composable
private fun TopBar(nowMs: Long) {
    Row(
        modifier = Modifier.fillMaxWidth().height(38.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The wordmark sits on a solid accent plate.
        Box(
            modifier = Modifier
                .background(Chanl05Colors.accent)
                .padding(horizontal = 9.dp, vertical = 1.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            BasicText(text = "CHANL", style = legacyDots(19.sp, Chanl05Colors.navy).copy(letterSpacing = 1.sp))
        }
        Spacer(Modifier.width(14.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // An inactive tab still gets its 1.5dp bar at 0dp width, so every tab column has the
            // same height and the labels stay on one baseline.
            Tabs.forEachIndexed { i, tab ->
                val active = i == 0
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    BasicText(tab, style = sans05(Body, color = if (active) Chanl05Colors.accent else Chanl05Colors.muted))
                    // Accent bar under the active tab.
                    Box(
                        modifier = Modifier
                            .width(if (active) 24.dp else 0.dp)
                            .height(1.5.dp)
                            .background(Chanl05Colors.accent),
                    )
                }
            }
            // The back glyph and "tabs" hint sit inside the tab row, so they follow the last tab
            // with the same 13dp spacing.
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RemoteIcon(Glyph.BACK, Chanl05Colors.muted, 11.dp)
                BasicText("tabs", style = mono05(Small, color = Chanl05Colors.muted, bold = false))
            }
        }
        // This weighted spacer takes up all spare width and pushes the clock column to the right
        // edge.
        Spacer(Modifier.weight(1f))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
            // The clock and the day label are both derived from nowMs and are aligned to the right
            // edge of their column.
            LegacyDotClock(nowMs, 24.sp)
            BasicText(day(nowMs), style = mono05(Small, color = Chanl05Colors.muted, bold = false))
        }
    }
}

/**
 * Describes the program under state.cursorMs on the selected channel, which can differ from the
 * program airing now. The "min left" and "Break" texts are still computed from nowMs.
 */
@Composable
private fun HeroPanel(state: GuideSkinState, modifier: Modifier) {
    val channel = state.selected
    val nowMs = state.nowMs
    // When programAt returns null, entry stays null: the headline falls back to "Off air", and no
    // meta line or synopsis is drawn.
    val entry = channel.programAt(state.cursorMs)?.entry
    // Backdrop art only when the hero shows a program.
    val backdrop = entry?.takeIf { it.kind == "program" }?.backdrop
    // clipToBounds keeps the cropped backdrop from drawing outside the bordered panel.
    Box(
        modifier = modifier
            .border(1.5.dp, Chanl05Colors.accent)
            .background(Chanl05Colors.navy)
            .clipToBounds(),
        contentAlignment = Alignment.TopStart,
    ) {
        if (backdrop != null) {
            // Backdrop on the right 60% at 70% opacity, fading in from the left.
            AsyncImage(
                model = backdrop,
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight()
                    .fillMaxWidth(fraction = 0.6f)
                    .alpha(0.7f)
                    .legacyFadeInFromLeft(),
                contentScale = ContentScale.Crop,
            )
        }
        // The text column has weight(1f), so it takes whatever width the bordered preview box
        // leaves, with a 14dp gap between them.
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Channel number and name.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    BasicText(channel.number.toString(), style = legacyDots(17.sp, Chanl05Colors.accent))
                    BasicText(channel.name, style = sans05(Title, Chanl05Colors.accent))
                }
                // The headline falls back to "Off air" in three cases: there is no entry, the
                // entry is a slate, or its heading is null. A program with heading "News" shows
                // "News".
                val headline = (if (entry == null || entry.kind == "slate") "Off air" else entry.heading).let {
                    if (it == null) "Off air" else it
                }
                BasicText(
                    text = headline,
                    style = sans05(23.sp).copy(lineHeight = 25.sp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (entry != null) {
                    // The time left is measured from nowMs, even when the cursor is elsewhere.
                    val remaining = minutes(entry.endMs - nowMs)
                    // When the cursor is ahead of now, credits is null. Otherwise a positive
                    // remaining value, such as 18, gives "18 min left". When nothing remains, it
                    // shows the next program after now, or stays null if there is none.
                    val credits = when {
                        state.cursorMs > nowMs -> null
                        remaining > 0 -> "$remaining min left"
                        else -> channel.nextAfter(nowMs)?.let { "Break \u00b7 next at ${hm(it.startMs)}" }
                    }
                    // listOfNotNull drops a missing episode code, genre or credits part, so " · "
                    // separators appear only between the parts that are present.
                    BasicText(
                        listOfNotNull(
                            "${hm(entry.startMs)}-${hmA(entry.endMs)}", entry.episodeCode,
                            entry.genres?.firstOrNull(), credits,
                        ).joinToString(" \u00b7 "),
                        style = mono05(Body, color = Chanl05Colors.muted),
                    )
                    // The synopsis is clamped to six lines.
                    val body = listOfNotNull(
                        entry.title.takeIf { entry.show != null },
                        entry.overview,
                    ).joinToString(". ")
                    if (body.isNotBlank()) {
                        BasicText(
                            body,
                            style = sans05(Body, bold = false).copy(lineHeight = 16.sp),
                            maxLines = 6,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            // LegacyPreviewProgress is composed after PreviewBox inside the same Box, so it draws
            // on top of the preview.
            Box(modifier = Modifier.border(1.5.dp, Chanl05Colors.accent)) {
                PreviewBox(
                    state.previewChannel, nowMs, state.resolver,
                    state.settings, state.previewActive, state.player, state.liveUrl,
                    Modifier,
                    PreviewSkin(Color(0xFF050A50), 3.dp, 144.dp, 16f / 9f, LegacyPreviewIdle),
                )
                LegacyPreviewProgress(state.previewChannel, nowMs, 10.dp, 10.dp)
            }
        }
    }
}

/**
 * Draws an accent header row with the slot times, then the visible channel rows below it. The
 * whole grid is framed in one accent border on navy.
 */
@Composable
private fun TimelineGrid(state: GuideSkinState, modifier: Modifier) {
    val windowStart = state.windowStart
    Column(
        modifier = modifier
            .fillMaxWidth()
            .border(1.5.dp, Chanl05Colors.accent)
            .background(Chanl05Colors.navy),
        verticalArrangement = Arrangement.Top,
    ) {
        // Accent column header with the three slot times.
        Row(
            modifier = Modifier.fillMaxWidth().height(21.dp).background(Chanl05Colors.accent),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // One style is shared by every header label: navy mono text on the accent strip.
            val headStyle = mono05(Body, color = Chanl05Colors.navy).copy(letterSpacing = 0.6.sp)
            BasicText("Ch", style = headStyle, modifier = Modifier.width(ColCh).padding(start = 10.dp))
            BasicText("Channel", style = headStyle, modifier = Modifier.width(ColName))
            // The 6dp end padding matches the timeline area in TimelineRow, so maxWidth here is
            // the same width the rows divide, and slot edges line up with the cells.
            BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxHeight().padding(end = 6.dp)) {
                for (slot in 0 until 3) {
                    // Each slot starts 30 minutes after the previous one. A windowStart of 20:00
                    // gives 20:00, 20:30 and 21:00, and only the first label is formatted with
                    // hmA.
                    val time = windowStart + slot * SLOT_MS
                    // Each slot box is offset by slot/3 of the width and is one third wide. At a
                    // maxWidth of 600dp, the offsets are 0, 200 and 400dp.
                    Box(
                        modifier = Modifier
                            .offset(x = maxWidth * (slot / 3f))
                            .fillMaxHeight()
                            .width(maxWidth / 3f)
                            .drawWithContent {
                                // After the label is drawn, a 1dp navy strip is painted at each
                                // slot's left edge, which marks the divider on the accent header.
                                drawContent()
                                drawRect(Chanl05Colors.navy, Offset.Zero, Size(1.dp.toPx(), size.height))
                            }
                            .padding(start = 5.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) { BasicText(if (slot == 0) hmA(time) else hm(time), style = headStyle) }
                }
            }
        }
        // Up to seven channel rows from the first visible one.
        Column(modifier = Modifier.fillMaxSize().clipToBounds()) {
            // If firstRow is beyond the end of the list, no rows are shown, and fewer than seven
            // channels give fewer rows. A row counts as selected by channel number, so channels
            // that share the selected number are all highlighted.
            state.channels.drop(state.firstRow).take(7).forEach {
                TimelineRow(
                    channel = it,
                    state = state,
                    isSelected = it.number == state.selected.number,
                )
            }
        }
    }
}

/**
 * Draws one channel row: the number, the banner, then a timeline area where the live marker and
 * the clipped program cells are positioned by time.
 */
@Composable
private fun TimelineRow(channel: GuideChannel, state: GuideSkinState, isSelected: Boolean) {
    val nowMs = state.nowMs
    val winStart = state.windowStart
    val winEnd = winStart + WINDOW_MS
    // The cells are recomputed only when the channel or the window start changes. A ticking nowMs
    // or a moving cursor reuses the cached list.
    val cells = remember(channel, winStart) { channel.cellsIn(winStart, winEnd) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(38.dp)
            .background(if (isSelected) Chanl05Colors.accent else Color.Transparent),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        BasicText(
            text = channel.number.toString(),
            style = legacyDots(Title, if (isSelected) Chanl05Colors.navy else Chanl05Colors.white),
            modifier = Modifier.width(ColCh).padding(start = 10.dp),
        )
        // The banner is ColName - 10.dp wide, and with the 10.dp spacer that follows it, it
        // matches the header's ColName column.
        ChannelBanner(
            channel = channel,
            isSelected = isSelected,
            modifier = Modifier.width(ColName - 10.dp).height(30.dp),
        )
        Spacer(Modifier.width(10.dp))
        BoxWithConstraints(modifier = Modifier.weight(1f).height(30.dp).padding(end = 6.dp)) {
            val timelineWidth = maxWidth
            // This channel's live marker, where "now" falls in the window.
            if (nowMs in winStart until winEnd) {
                Box(
                    modifier = Modifier
                        .offset(x = timelineWidth * ((nowMs - winStart) / (3 * SLOT_MS).toFloat()) - 1.dp)
                        .width(2.dp)
                        .fillMaxHeight()
                        .background(Chanl05Colors.live),
                )
            }
            // Cells are composed after the marker, so they draw above it. The marker shows through
            // the transparent cells but is covered by a focused cell's navy fill.
            cells.forEach { cell ->
                val left = cell.startMs.coerceAtLeast(winStart)
                val right = cell.endMs.coerceAtMost(winEnd)
                // Clipping can leave a cell with zero or negative width, and such cells are
                // skipped.
                if (right <= left) return@forEach
                // Example: a cell from 20:15 to 21:45 in a 20:00–21:30 window that is 600dp wide
                // gets offset 100dp. Its right edge is clipped to 21:30, so it is 500dp wide,
                // minus the 3dp end gap. A cell is focused only on the selected row and only when
                // the cursor lies in [startMs, endMs).
                ProgramCell(
                    cell = cell,
                    isSelected = isSelected,
                    focused = isSelected && cell.startMs <= state.cursorMs && state.cursorMs < cell.endMs,
                    showArt = state.settings.rowArt == RowArt.EVERY_ROW || (state.settings.rowArt == RowArt.SELECTED && isSelected),
                    modifier = Modifier
                        .offset(x = timelineWidth * ((left - winStart) / (3 * SLOT_MS).toFloat()))
                        .width(timelineWidth * ((right - left) / (3 * SLOT_MS).toFloat()))
                        .fillMaxHeight()
                        .padding(end = 3.dp),
                )
            }
        }
    }
}

/**
 * Draws a channel's name over its colour, with the cover art, if any, blended in from the right.
 */
@Composable
private fun ChannelBanner(channel: GuideChannel, isSelected: Boolean, modifier: Modifier) {
    // The cover sits on the right 70% and fades into the banner colour.
    val banner = if (isSelected) Chanl05Colors.navy else legacyChannelColor(channel)
    Box(
        modifier = modifier.background(banner).clipToBounds(),
        contentAlignment = Alignment.CenterStart,
    ) {
        channel.cover?.let { cover ->
            AsyncImage(
                model = cover,
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight()
                    .fillMaxWidth(fraction = 0.7f),
                contentScale = ContentScale.Crop,
            )
            // The gradient is solid banner colour over the left 40% and fades to fully transparent
            // at the right edge, so the name stays readable while the cover shows on the right.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(
                        Brush.horizontalGradient(
                            0f to banner,
                            0.4f to banner,
                            1f to banner.copy(alpha = 0f),
                        ),
                    ),
            )
        }
        // The translucent drop shadow keeps the white name readable when it overlaps the cover
        // art.
        BasicText(
            text = channel.name,
            style = sans05(Body).copy(shadow = Shadow(Color(0x80000000), Offset(0f, 1f), 2f)),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 7.dp),
        )
    }
}

/**
 * Draws one timeline cell. The title comes from the entry kind, and the border, fill and text
 * treatment depend on whether the cell is focused and whether its row is selected.
 */
@Composable
private fun ProgramCell(
    cell: TimelineCell,
    isSelected: Boolean,
    focused: Boolean,
    showArt: Boolean,
    modifier: Modifier,
) {
    val entry = cell.entry
    // Non-program kinds get fixed labels. A live entry shows its label plus "· no guide data", and
    // any other kind falls back to entry.heading.
    val title = when (entry.kind) {
        "live" -> "${entry.label} \u00b7 no guide data"
        "slate" -> "Off air"
        "filler" -> "Bumpers"
        else -> entry.heading
    }
    // Selected rows frame cells in navy; live cells get their own outline.
    val border = when {
        // The selected row wins over kind: every cell on it has a navy frame. Other rows use the
        // live outline colour for live cells and faded muted grey for the rest.
        entry.kind == "live" -> if (isSelected) Chanl05Colors.navy else Chanl05Colors.liveOutline
        else -> if (isSelected) Chanl05Colors.navy else Chanl05Colors.muted.copy(alpha = 0.35f)
    }
    // A focused cell gets a 2dp border and a navy fill that stands out against the accent row.
    // Art, when shown, is capped at 180dp and drawn at full opacity only on the selected row, and
    // at 0.45 elsewhere.
    Box(
        modifier = modifier
            .border(if (focused) 2.dp else 1.dp, border)
            .background(if (focused) Chanl05Colors.navy else Color.Transparent)
            .clipToBounds(),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Program art on the right, fading in from the left behind the title.
        entry.backdrop.takeIf { showArt && entry.kind == "program" }?.let { art ->
            AsyncImage(
                model = art,
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight()
                    .fillMaxWidth(fraction = 0.6f)
                    .widthIn(max = 180.dp)
                    .alpha(if (isSelected) 1f else 0.45f)
                    .legacyFadeInFromLeft(),
                contentScale = ContentScale.Crop,
            )
        }
        Row(
            modifier = Modifier.padding(horizontal = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Three text treatments: a focused cell uses accent text with a navy glow on its navy
            // fill, other cells on the selected row use navy text with an accent glow, and all
            // other rows use white text with a dark drop shadow.
            if (focused) {
                BasicText(
                    title, style = sans05(Body, Chanl05Colors.accent).copy(
                        shadow = Shadow(Chanl05Colors.navy, Offset.Zero, blurRadius = 8f),
                    ),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            } else if (isSelected) {
                BasicText(
                    title, style = sans05(Body, Chanl05Colors.navy).copy(
                        shadow = Shadow(Chanl05Colors.accent, Offset.Zero, blurRadius = 8f),
                    ),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            } else {
                BasicText(
                    title, style = sans05(Body, Chanl05Colors.white).copy(
                        shadow = Shadow(Color(0xD9000000), Offset(0f, 1f), 3f),
                    ),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
