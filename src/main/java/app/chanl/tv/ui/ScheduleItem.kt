/*
 * Draws one row of a TV schedule inside a lazy list, highlighting the row that has focus. The
 * class holds the entries and a focus requester. The requester is attached only to row 0, so
 * callers can send focus to the top of the list. Because invoke extends LazyItemScope with an
 * index parameter, it is called from within an items block.
 */
package app.chanl.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.chanl.tv.data.GuideEntry

class ScheduleItem(
    private val items: List<GuideEntry>,
    private val firstRequester: FocusRequester,
) {

    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        // The index must be within 0 until items.size, or this lookup throws.
        val entry = items[i]
        // Each row remembers its own focus flag, and that flag drives every color choice below.
        var focused by remember { mutableStateOf(false) }
        val headingColor = if (focused) Retro.navy else Retro.white
        // The background is the accent color while focused; otherwise it alternates, so row 2 gets
        // rowStripe and row 3 stays transparent.
        Row(
            (if (i == 0) Modifier.focusRequester(firstRequester) else Modifier)
                .fillMaxWidth()
                .onFocusChanged { focused = it.isFocused }
                .focusable()
                .background(
                    if (focused) Retro.accent else if (i % 2 == 0) Retro.rowStripe else Color.Transparent,
                )
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Row 0 always reads "Now", whatever its start time; every later row shows startMs
            // formatted by hmA.
            BasicText(
                if (i == 0) "Now" else hmA(entry.startMs),
                style = mono(
                    body,
                    if (focused) Retro.navy else Retro.hi,
                ),
                modifier = Modifier.width(78.dp),
            )
            // A "slate" entry shows "Off air" in place of its heading; a "live" entry gets a "
            // (live)" suffix.
            BasicText(
                when (entry.kind) {
                    "slate" -> "Off air"
                    "live" -> entry.heading + " (live)"
                    else -> entry.heading
                },
                style = mono(
                    body,
                    headingColor,
                ),
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The title is kept only when show is non-null, so a code of "S1E2", a title of
            // "Pilot" and a set show give "S1E2 · Pilot"; if both are null, the text is empty.
            BasicText(
                listOfNotNull(
                    entry.episodeCode,
                    entry.title?.takeIf { entry.show != null },
                ).joinToString(" · "),
                style = mono(
                    small,
                    if (focused) Retro.navy else Retro.muted,
                    false,
                ),
                modifier = Modifier.width(230.dp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
