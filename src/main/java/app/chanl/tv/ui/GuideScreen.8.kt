package app.chanl.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer
import app.chanl.tv.data.AppSettings
import app.chanl.tv.data.GuideChannel
import app.chanl.tv.data.programAt
import app.chanl.tv.streams.StreamResolver

private val TopPadTop = 22.dp
private val TopPadSide = 29.dp

/* Top banner: a live preview backdrop under the cursor channel's number and name,
 * the program at the cursor, its times and a clock.
 */
@Composable
private fun DualTop(
    /** the channel whose feed streams in the backdrop */
    previewChannel: GuideChannel,
    /** the channel UNDER THE CURSOR (what the panel describes) */
    channel: GuideChannel, cursorMs: Long, nowMs: Long, later: Boolean,
    resolver: StreamResolver, settings: AppSettings, active: Boolean,
    player: ExoPlayer, liveUrl: suspend (String) -> String,
) {
    // Black fills the band wherever the preview draws nothing.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        // the preview backdrop fills the band
        PreviewBox(
            previewChannel, nowMs, resolver, settings, active, player, liveUrl,
            Modifier.fillMaxSize(), muted = true,
        )
        // The text describes the cursor channel at cursorMs, which may differ from both the
        // preview channel and nowMs.
        val airing = programAt(channel, cursorMs)
        val e = airing?.entry
        // scrim so the overlay stays legible over a loud frame
        Column(
            Modifier
                .align(Alignment.TopStart)
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Retro.ink.copy(alpha = 0.92f),
                            Retro.ink.copy(alpha = 0.75f),
                            Retro.ink.copy(alpha = 0f),
                        )
                    )
                )
                .padding(start = TopPadSide, end = TopPadSide, top = TopPadTop, bottom = 36.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the clock keep its own width while the number and name take the
                // rest, cut to one line.
                BasicText(
                    "${channel.number}  ${channel.name}",
                    modifier = Modifier.weight(1f),
                    style = text(13.5.sp, Retro.accent),
                    maxLines = 1,
                )
                Clock(nowMs, 26.sp)
            }
            // A slate entry, a missing entry and a null heading all read "off air"; a slate reads
            // so even when it has a heading.
            BasicText(
                e?.let { if (it.kind == "slate") "off air" else it.heading ?: "off air" } ?: "off air",
                modifier = Modifier.padding(top = 4.dp),
                style = headline(34.sp, Retro.on),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (e != null) {
                // Parts are joined with " · " and a null episodeCode is dropped. For a later
                // entry, 59_999 ms is added before conversion so that, if minutes truncates, a
                // start 30 s away reads 1 min rather than 0. Minutes left are floored at 0, so an
                // entry past its end never shows a negative count.
                BasicText(
                    listOf(
                        "${hm(e.startMs)}–${hm(e.endMs)}",
                        e.episodeCode,
                        if (later) "starts in ${minutes(e.startMs - nowMs + 59_999)} min"
                        else "${(minutes(e.endMs - nowMs)).coerceAtLeast(0)} min left"
                    ).filterNotNull().joinToString(" · "),
                    modifier = Modifier.padding(top = 6.dp),
                    style = text(13.5.sp, Retro.tx),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // The title is kept only when a show is also set. With neither a kept title nor an
                // overview, the description block is skipped.
                listOfNotNull(
                    e.title.takeIf { it != null && e.show != null },
                    e.overview,
                ).joinToString(". ")
                    .takeIf { it.isNotBlank() }
                    ?.let {
                        BasicText(
                            it,
                            modifier = Modifier
                                .padding(top = 8.dp)
                                .widthIn(max = 620.dp),
                            style = text(15.sp, Retro.on, FontWeight.Normal)
                                .copy(lineHeight = 20.sp),
                            maxLines = 2, overflow = TextOverflow.Ellipsis,
                        )
                    }
            }
        }
    }
}
