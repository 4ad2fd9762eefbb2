package app.chanl.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyEvent
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chanl.tv.data.AppSettings
import app.chanl.tv.data.GuideChannel
import app.chanl.tv.data.RowArt
import app.chanl.tv.data.cellsIn

private val ColLeft: Dp = 182.dp
private val RowH: Dp = 42.dp

@Composable
private fun TimelineRow(
    channel: GuideChannel,
    nowMs: Long,
    windowStart: Long,
    cursorMs: Long,
    isSelected: Boolean,
    settings: AppSettings,
    reveal: RevealState,
    modifier: Modifier,
    onFocused: () -> Unit,
    onClick: () -> Unit,
    onHold: () -> Unit,
) {
    // Set once a held select key has fired onHold, so the key-up does not also click.
    var held by remember { mutableStateOf(false) }
    // The visible window spans 90 minutes.
    val windowEnd = windowStart + 5_400_000L
    // Cells are recomputed only when the channel or the window start changes.
    val cells = remember(channel, windowStart) { cellsIn(channel, windowStart, windowEnd) }
    val rowFocus = remember { FocusRequester() }
    // pointerInput(Unit) never restarts its gesture coroutine, so the handlers read these updated
    // references to reach the current lambdas, not the ones from the first composition.
    val latestClick by rememberUpdatedState(onClick)
    val latestHold by rememberUpdatedState(onHold)
    val latestFocus by rememberUpdatedState(onFocused)
    val motion = bannerMotion(settings, isSelected, reveal.on && reveal.left == channel.number)
    val bannerOn = motion == BannerMotion.STILL || motion == BannerMotion.ENTER
    // While the banner is entering or still, it covers the left column, so the selection colours
    // are held back.
    val showSelection = isSelected && !bannerOn

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(RowH)
            .focusRequester(rowFocus)
            .pointerInput(Unit) {
                // Focus is requested before the callbacks so a tap selects the row as keys would.
                // runCatching stops a failed focus request from dropping the tap.
                detectTapGestures(
                    onTap = {
                        runCatching { rowFocus.requestFocus() }
                        latestFocus()
                        latestClick()
                    },
                    onLongPress = {
                        runCatching { rowFocus.requestFocus() }
                        latestFocus()
                        latestHold()
                    },
                )
            }
            .onFocusChanged { focus -> if (focus.isFocused) onFocused() }
            .onKeyEvent { event ->
                if (!isSelect(event.key)) return@onKeyEvent false
                when (event.type) {
                    KeyEventType.KeyDown -> {
                        // A repeat count of 1 or more means the select key is being held, so
                        // onHold fires once per press and the held flag then suppresses the click
                        // that the key-up would otherwise send.
                        val repeat = event.nativeKeyEvent.repeatCount
                        if (repeat >= 1 && !held) {
                            held = true
                            onHold()
                        }
                        true
                    }
                    KeyEventType.KeyUp -> {
                        // A press that already fired onHold sends no click, and held is cleared
                        // here so the next press starts fresh.
                        if (!held) onClick()
                        held = false
                        true
                    }
                    else -> false
                }
            }
            .focusable()
            .clearAndSetSemantics { contentDescription = "${channel.number} ${channel.name}" }
            .drawWithContent {
                // Content is drawn first so the 1dp bottom rule sits on top of the cells.
                drawContent()
                drawRect(
                    color = Retro.rule,
                    topLeft = Offset(0f, size.height - 1.dp.toPx()),
                    size = Size(size.width, 1.dp.toPx()),
                )
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .width(ColLeft)
                .fillMaxHeight()
                .background(if (showSelection) Retro.deep else Retro.grid2)
                .drawBehind {
                    drawRect(
                        color = Retro.rule,
                        topLeft = Offset(size.width - 1.dp.toPx(), 0f),
                        size = Size(1.dp.toPx(), size.height),
                    )
                },
        ) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 11.5.dp)
                    .alpha(if (bannerOn) 0f else 1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.5.dp),
            ) {
                BasicText(
                    "${channel.number}",
                    style = num(18.sp, if (showSelection) Retro.hi else Retro.gridOn),
                    maxLines = 1,
                    softWrap = false,
                )
                BasicText(
                    channel.name,
                    style = text(13.5.sp, if (showSelection) Retro.deepOn else Retro.gridOn, FontWeight.Bold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (motion != null) {
                ChannelBanner(channel, settings.bannerArt, motion, reveal)
            }
        }

        BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxHeight()) {
            val density = LocalDensity.current
            val rowWidthPx = constraints.maxWidth.toFloat()
            // The now line is drawn only while now is inside the half-open window.
            val nowX = if (nowMs in windowStart..<windowEnd) {
                nowLine(density, rowWidthPx, nowMs, windowStart)
            } else {
                null
            }
            nowX?.let { (left, width) ->
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .drawBehind { drawNowLine(left, width, 0f, size.height) },
                )
            }

            val showBackdrop = settings.rowArt == RowArt.EVERY_ROW ||
                (settings.rowArt == RowArt.SELECTED && isSelected && !reveal.flipping)
            var backdropIndex = 0
            for (cell in cells) {
                // Cells are clipped to the window, and a cell with no visible span is skipped.
                val clampedStart = maxOf(cell.startMs, windowStart)
                val clampedEnd = minOf(cell.endMs, windowEnd)
                if (clampedEnd <= clampedStart) continue
                // The cursor lies within the cell's half-open span, so on a shared boundary it
                // belongs to the later cell.
                val isSelectedCell = isSelected && cell.startMs <= cursorMs && cursorMs < cell.endMs
                // Art appears only on program or live cells whose visible part covers more than a
                // fifth of the 90 minute window, which is more than 18 minutes.
                val backdrop = cell.entry.backdrop.takeIf {
                    showBackdrop &&
                        (cell.entry.kind == "program" || cell.entry.kind == "live") &&
                        (clampedEnd - clampedStart) / 5_400_000f > 0.2f
                }
                val baseFactor = when {
                    settings.rowArt == RowArt.EVERY_ROW && isSelectedCell -> 0.50f
                    settings.rowArt == RowArt.EVERY_ROW -> 0.22f
                    isSelectedCell -> 0.55f
                    else -> 0.45f
                }
                // Capped at 1 because the strength factor can push the product past full.
                val coerce = (baseFactor * settings.rowArtStrength.factor).coerceAtMost(1f)
                // Only backdrop cells in the selected row take a step, each one reveal.step later
                // than the last, so their reveals run in order. The index skips cells without art.
                val step = if (backdrop != null && isSelected) {
                    reveal.step * backdropIndex++
                } else {
                    null
                }
                // Whole-pixel cell edges for testing whether the now line overlaps this cell. For
                // example, with maxWidth at 600dp, a cell starting 45 minutes into the window
                // begins at 300dp.
                val leftPx = with(density) { ((clampedStart - windowStart) / 5_400_000f * maxWidth.value).dp.roundToPx() }
                val rightPx = with(density) { ((clampedEnd - windowStart) / 5_400_000f * maxWidth.value).dp.roundToPx() }
                ProgramCell(
                    cell,
                    (cell.startMs < windowStart),
                    cell.endMs > windowEnd,
                    cell.startMs <= nowMs && nowMs < cell.endMs,
                    isSelectedCell,
                    backdrop,
                    coerce,
                    reveal,
                    step,
                    settings.guideEpisodes,
                    nowX?.takeIf { (left, width) -> left + width > leftPx && left < rightPx }
                        ?.let { (left, width) -> left - leftPx to width },
                    Modifier
                        .offset(x = ((clampedStart - windowStart) / 5_400_000f * maxWidth.value).dp)
                        .width(((clampedEnd - clampedStart) / 5_400_000f * maxWidth.value).dp)
                        .fillMaxHeight(),
                )
            }
        }
    }
}
