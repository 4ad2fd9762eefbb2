package app.chanl.tv.ui.skins

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chanl.tv.data.GuideChannel
import app.chanl.tv.data.nextAfter
import app.chanl.tv.data.programAt
import app.chanl.tv.ui.hm
import app.chanl.tv.ui.hmA
import app.chanl.tv.ui.minutes

private val HeroTextW = 510.dp

/* ----------------------------- hero: one panel ----------------------------- */
@Composable
private fun HeroPanel(
    channel: GuideChannel,
    cursorMs: Long,
    nowMs: Long,
    later: Boolean,
    modifier: Modifier,
) {
    // The programme is looked up at the cursor time, which can differ from nowMs; with nothing
    // scheduled there, entry is null and the panel shows only the channel and "Off air".
    val entry = programAt(channel, cursorMs)?.entry
    // Clipping keeps the fixed-width text column from drawing past the panel.
    Box(modifier.clipToBounds(), contentAlignment = Alignment.TopStart) {
        // The column's text elements size to the column's fixed width and
        // truncate instead of wrapping.
        Column(
            Modifier.width(HeroTextW).fillMaxHeight().padding(top = 1.5.dp),
            verticalArrangement = Arrangement.spacedBy(4.5.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // channel number, then channel name
            Row(
                horizontalArrangement = Arrangement.spacedBy(9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BasicText(channel.number.toString(), style = legacyDots(19.5.sp, C09.accent))
                BasicText(
                    channel.name,
                    style = sans09(13.5.sp, C09.accent),
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                )
            }
            // a slate counts as off air
            val title =
                if (entry == null || entry.kind == "slate") "Off air" else entry.heading ?: "Off air"
            BasicText(
                title,
                style = sans09(30.sp).copy(lineHeight = 33.sp),
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )

            if (entry != null) {
                val live = !later
                // Time left is measured from nowMs, not from the cursor, so it only makes sense
                // for the live panel.
                val remaining = minutes(entry.endMs - nowMs)
                val endsIn =
                    when {
                        !live -> null
                        remaining > 0 -> "$remaining min left"
                        else ->
                            nextAfter(channel, nowMs)?.let { "Break · next at " + hm(it.startMs) }
                    }
                // listOfNotNull skips missing parts, so with no episode code, genre or endsIn the
                // line is just the time range.
                val meta =
                    listOfNotNull(
                            hm(entry.startMs) + "-" + hmA(entry.endMs),
                            entry.episodeCode,
                            entry.genres?.firstOrNull(),
                            endsIn,
                        )
                        .joinToString(" · ")
                BasicText(
                    meta,
                    style = sans09(13.sp, C09.muted, false),
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                )
                // The entry title is added only when a show is also set; title and overview are
                // joined by ". ".
                val detail =
                    listOfNotNull(
                            if (
                                entry.title !=
                                    null && entry.show != null
                            )
                                entry.title
                            else null,
                            entry.overview,
                        )
                        .joinToString(". ")
                // With neither title nor overview, detail is empty and no text is drawn.
                if (detail.isNotBlank())
                    BasicText(
                        detail,
                        style =
                            sans09(13.sp, Color(0xFFE4E8FF), false)
                                .copy(lineHeight = 18.sp),
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 2,
                    )
            }
        }

    }
}
