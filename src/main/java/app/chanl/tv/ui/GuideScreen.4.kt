package app.chanl.tv.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chanl.tv.data.GuideChannel
import app.chanl.tv.data.nextAfter
import app.chanl.tv.data.programAt

private val TopPadTop = 22.dp
private val TopPadSide = 29.dp
/**
 * The gap beside the preview matches the top inset.
 */
private val PreviewGap = TopPadTop

/**
 * The top band of the guide: title, schedule info, description and a progress bar for the
 * programme under the cursor, placed right of the preview, with the clock in the top-end corner.
 */
@Composable
private fun HeroPanel(
    channel: GuideChannel,
    cursorMs: Long,
    nowMs: Long,
    later: Boolean,
    overArt: Boolean,
    previewAspect: Animatable<Float, AnimationVector1D>,
    modifier: Modifier,
) {
    // No programme at the cursor leaves entry null, which shows "off air" and nothing below it.
    val airing = programAt(channel, cursorMs)
    val entry = airing?.entry
    // Backdrop art behind the hero text gets a shadow for legibility.
    val shadow = if (overArt && entry?.backdrop != null) heroShadow(Retro.on) else null

    // Measure the block into the width right of the preview plus gap, and place it there.
    val placement = modifier.clipToBounds().layout { measurable, constraints ->
        val preview = previewRight(previewAspect.value) + PreviewGap.roundToPx()
        // Without this clamp, a preview plus gap wider than the incoming width would give a
        // negative width, and Constraints.fixed rejects negative sizes. The block then gets zero
        // width.
        val width = (constraints.maxWidth - preview).coerceAtLeast(0)
        val placeable = measurable.measure(Constraints.fixed(width, constraints.maxHeight))
        // The panel reports the full incoming size but places the block after the preview. Any
        // overflow is cut by the clipToBounds applied before this layout.
        layout(constraints.maxWidth, constraints.maxHeight) { placeable.place(preview, 0) }
    }.padding(top = TopPadTop, end = TopPadSide, bottom = 15.dp)

    Box(modifier = placement) {
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
            // Title: the entry's heading, "off air" for slates or gaps. A long title steps down a size.
            val title = if (entry != null) {
                (if (entry.kind == "slate") "off air" else entry.heading) ?: "off air"
            } else {
                "off air"
            }
            BasicText(
                text = title,
                modifier = Modifier.padding(end = 150.dp), // leave the clock gutter clear of the title
                style = headline((if (title.length > 16) 37.sp else 50.sp), Retro.on).copy(shadow = shadow),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            if (entry != null) {
                // Only entries with a show lead their description with the title.
                val showName = entry.title.takeIf { entry.show != null }
                // Info line: time range · episode code · runtime.
                val info = listOfNotNull(
                    "${hm(entry.startMs)}–${hm(entry.endMs)}",
                    entry.episodeCode,
                    "${minutes(entry.endMs - entry.startMs)} min",
                ).joinToString(" · ")
                BasicText(
                    text = info,
                    modifier = Modifier.padding(top = 8.dp),
                    style = text(13.5.sp, Retro.tx).copy(shadow = shadow),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // Description: for shows, the title ahead of the overview.
                val description = listOfNotNull(showName, entry.overview).joinToString(". ")
                // A blank description is skipped so no empty padded line is drawn.
                if (description.isNotBlank()) {
                    BasicText(
                        text = description,
                        modifier = Modifier.padding(top = 11.dp).widthIn(max = 461.dp),
                        style = text(18.sp, Retro.on, FontWeight.Normal).copy(
                            shadow = shadow,
                            lineHeight = 24.sp,
                        ),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 3,
                    )
                }
                Spacer(Modifier.weight(1f)) // absorb slack so the meta row pins to the block's base

                // The entry is picked at cursorMs, but the time left is measured from nowMs. When
                // it is zero or less, the label falls back to the next programme after now. With
                // no next programme it is null and no label is drawn.
                val minLeft = minutes(entry.endMs - nowMs)
                val remaining = when {
                    // Just under a minute is added before converting, so a start 90 000 ms away
                    // reads as 2 min rather than 1 if minutes() drops the remainder.
                    later -> "starts in ${minutes(entry.startMs - nowMs + 59_999L)} min"
                    minLeft > 0 -> "$minLeft min left"
                    else -> nextAfter(channel, nowMs)?.let { "break · next at ${hm(it.startMs)}" }
                }
                // Clamped because nowMs can fall outside an entry found at the cursor. Upcoming
                // entries always show an empty bar.
                val progress =
                    if (later) 0f else ((nowMs - entry.startMs).toFloat() / (entry.endMs - entry.startMs)).coerceIn(0f, 1f)
                // Progress bar with the remaining-time label beside it.
                Row(horizontalArrangement = Arrangement.spacedBy(11.5.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f).height(6.5.dp).background(Retro.on.copy(alpha = 0.25f))) {
                        Box(Modifier.fillMaxWidth(progress).fillMaxHeight().background(Retro.pole))
                    }
                    if (remaining != null) BasicText(text = remaining, style = text(11.5.sp, Retro.on))
                }
            }
        }
        Clock(timeMs = nowMs, size = 40.sp, modifier = Modifier.align(Alignment.TopEnd))
    }
}
