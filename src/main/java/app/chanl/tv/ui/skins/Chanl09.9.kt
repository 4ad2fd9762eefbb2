package app.chanl.tv.ui.skins

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chanl.tv.data.TimelineCell
import coil3.compose.AsyncImage

/**
 * Corner radius for the clip; the focus glow's 8.25dp radius is this 6dp plus its 2.25dp outset,
 * so both curves stay concentric.
 */
private val CellShape = RoundedCornerShape(6.dp)

/** One program cell. Focused = accent fill (navy text) + a soft outer glow
 *  halo. A ‹ chevron at the left edge marks a cell that started before the
 *  visible window. With showArt on, the entry's backdrop bleeds in as a
 *  faded layer (focused 0.30 / selected 0.90 / idle 0.45). */
@Composable
private fun ProgramCell(
    cell: TimelineCell,
    startedBefore: Boolean,
    isSelected: Boolean,
    focused: Boolean,
    showArt: Boolean,
    showEpisodes: Boolean,
    modifier: Modifier,
) {
    val e = cell.entry
    // A live entry with no show data falls back to its label plus a note, instead of a heading
    // with no guide data behind it.
    val heading = when (e.kind) {
        "slate" -> "Off air"
        "filler" -> "Bumpers"
        "live" -> if (e.show != null) e.heading else "${e.label} · no guide data"
        else -> e.heading
    }
    // When showEpisodes is off, the subtitle is never computed, and the Column shows the heading
    // alone.
    val cellSub = if (!showEpisodes) null else cellSubtitle(e)
    val bg = if (focused) C09.accent else C09.cellBg
    // Drop shadow only on unfocused cells.
    val heroShadow = if (focused) {
        null
    } else {
        Shadow(
            color = androidx.compose.ui.graphics.Color(0x8C000000),
            offset = androidx.compose.ui.geometry.Offset(0f, 1f),
            blurRadius = 3f,
        )
    }
    // Outer glow around the focused cell, drawn before clip() so it extends
    // past the cell edges.
    Box(
        modifier
            .drawBehind {
                if (focused) {
                    // The halo extends 2.25dp past every edge: offset by -2.25dp and grown by
                    // 4.5dp (2 × 2.25) in each dimension. On a 120×40dp cell the halo is
                    // 124.5×44.5dp.
                    drawRoundRect(
                        color = C09.accent.copy(alpha = 0.35f),
                        topLeft = Offset(-2.25.dp.toPx(), -2.25.dp.toPx()),
                        size = Size(size.width + 4.5.dp.toPx(), size.height + 4.5.dp.toPx()),
                        cornerRadius = CornerRadius(8.25.dp.toPx()),
                    )
                }
            }
            .clip(CellShape)
            .background(bg),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Backdrop art only for program and live entries.
        val art = if (showArt && (e.kind == "program" || e.kind == "live")) e.backdrop else null
        // Art is null when showArt is off, when the kind is not program or live, or when the entry
        // has no backdrop.
        if (art != null) {
            AsyncImage(
                model = art,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight()
                    // Right-aligned, 60% of the cell width, capped at 180dp.
                    .fillMaxWidth(0.6f)
                    .widthIn(max = 180.dp)
                    .alpha(when {
                        // Focus is checked first, so a focused cell that is also selected uses
                        // 0.30, not 0.90.
                        focused -> 0.30f
                        isSelected -> 0.90f
                        else -> 0.45f
                    })
                    .legacyFadeInFromLeft(),
            )
        }
        if (startedBefore) {
            BasicText(
                "‹",
                Modifier.padding(start = 7.dp),
                sans09(13.5.sp, if (focused) C09.navy else C09.muted),
            )
        }
        // Start padding of 19.5dp clears the chevron, which is drawn at 7dp in the same Box;
        // without it the heading would overlap the chevron.
        Column(
            Modifier.padding(start = if (startedBefore) 19.5.dp else 10.5.dp, end = 10.5.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = androidx.compose.ui.Alignment.Start,
        ) {
            BasicText(
                heading, Modifier, if (focused) {
                    sans09(14.sp, C09.navy).copy(shadow = heroShadow)
                } else {
                    sans09(14.sp, C09.white).copy(shadow = heroShadow)
                },
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
            // Optional subtitle line under the heading.
            if (cellSub != null) {
                BasicText(
                    cellSub, Modifier, sans09(
                        10.5.sp,
                        if (focused) C09.navy.copy(alpha = 0.75f) else C09.muted,
                        false,
                    ).copy(shadow = heroShadow),
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                )
            }
        }
    }
}
