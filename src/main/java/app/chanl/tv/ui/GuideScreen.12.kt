package app.chanl.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chanl.tv.data.TimelineCell

// One program cell: its background, optional art and now-line, and its labels.
@Composable
private fun ProgramCell(
    cell: TimelineCell,
    startedBefore: Boolean,
    runsOn: Boolean,
    airing: Boolean,
    focused: Boolean,
    art: String?,
    artAlpha: Float,
    reveal: RevealState,
    artDelay: Float?,
    showEpisodes: Boolean,
    nowLine: Pair<Float, Float>?,
    modifier: Modifier,
    ) {
    val entry = cell.entry
    // A live entry with no show has no useful heading, so its label is shown with a no-guide-data
    // note.
    val textTone = when (entry.kind) {
        "filler" -> "bumpers"
        "slate" -> "off air"
        "live" -> if (entry.show != null) entry.heading else "${entry.label} · no guide data"
        else -> entry.heading
    }
    val episodeTone = if (showEpisodes) cellSubtitle(entry) else null
    val ink = if (focused) Retro.navy.copy(alpha = 0.75f) else Retro.mut
    // Focus wins over airing when both hold.
    val bg = when {
        focused -> Retro.accent
        airing -> Retro.grid2
        else -> Retro.grid
    }
    // Clipping keeps the art and now-line inside this cell's bounds.
    Box(
        modifier = modifier
            .background(bg)
            .drawBehind {
                // Left-edge rule separating cells.
                drawRect(Retro.rule, size = Size(1.dp.toPx(), size.height))
            }
            .clipToBounds(),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Art layers under the text block.
        if (art != null) CellArt(art, artAlpha, bg, reveal, artDelay)
        // Drawn after the art and before the Row, so the now-line sits over the art but under the
        // labels.
        if (nowLine != null) {
            Box(Modifier.matchParentSize().drawBehind {
                drawNowLine(nowLine.first, nowLine.second, 0f, size.height)
            })
        }

        Row(
            Modifier.padding(horizontal = 9.5.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Carry-arrow: show started before this slot.
            if (startedBefore) {
                BasicText("◂", style = text(10.5.sp, ink))
            }
            // Weight without fill lets the labels shrink and ellipsize before they can push the
            // arrows out of the cell, yet keeps the column only as wide as its text.
            Column(Modifier.weight(1f, fill = false), verticalArrangement = Arrangement.Top) {
                BasicText(
                    textTone,
                    style = text(13.5.sp, if (focused) Retro.navy else Retro.gridOn, FontWeight.Bold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (episodeTone != null) {
                    BasicText(
                        episodeTone,
                        style = text(10.sp, ink),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Runs-on arrow: the show keeps airing past this slot.
            if (runsOn) {
                // With the column not filling, this spacer takes the leftover width and pins the
                // runs-on arrow to the right edge.
                Spacer(Modifier.weight(1f))
                BasicText("▸", style = text(10.5.sp, ink))
            }
        }
    }
}
