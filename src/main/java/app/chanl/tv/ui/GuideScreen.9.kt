package app.chanl.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chanl.tv.data.AppSettings
import app.chanl.tv.data.GuideChannel

private val RulerH = 28.dp
private val ColLeft = 182.dp

// ── the timeline grid ───────────────────────────────────
@Composable private
fun TimelineGrid(channels: List<GuideChannel>, nowMs: Long, windowStart: Long, cursorMs: Long,
                         selectedNumber: Int, settings: AppSettings, reveal: RevealState,
                         panelOpen: Boolean, onSelect: (Int) -> Unit, onWatch: (Int) -> Unit,
                         onHold: (Int) -> Unit, modifier: Modifier) {
    val selIdx = channels.indexOfFirst { it.number == selectedNumber }
    // indexOfFirst gives -1 when no channel has the selected number; the next line clamps that to
    // 0.
    val initIdx = (selIdx.coerceAtLeast(0) - 3).coerceAtLeast(0)
    val listState = rememberLazyListState(initIdx)

    val firstRequester = remember { FocusRequester() }

    // Re-runs when the channel count changes or the panel opens or closes. runCatching absorbs the
    // throw from requestFocus when no row has attached firstRequester yet.
    LaunchedEffect(channels.size, panelOpen) {
        if (!panelOpen) runCatching { firstRequester.requestFocus() }
    }

    // Rows read the newest callbacks through these states, so a new lambda on recomposition
    // doesn't force every row to recompose.
    val onSelectState = androidx.compose.runtime.rememberUpdatedState(onSelect)
    val onWatchState = androidx.compose.runtime.rememberUpdatedState(onWatch)
    val onHoldState = androidx.compose.runtime.rememberUpdatedState(onHold)

    Column(modifier.fillMaxWidth()) {
        // ── the time ruler (sticky) ──
        Row(Modifier.fillMaxWidth().height(RulerH).background(Retro.deep),
            verticalAlignment = Alignment.Top) {
            Box(Modifier.width(ColLeft).fillMaxHeight().padding(start = 11.5.dp),
                contentAlignment = Alignment.CenterStart) {
                BasicText(dayShort(windowStart), style = text(12.sp, Retro.hi), maxLines = 1)
            }
            BoxWithConstraints(Modifier.weight(1f).fillMaxHeight()
                .drawBehind {
                    // Marker at the ruler's bottom edge while "now" lies inside the visible window
                    if (windowStart <= nowMs && nowMs < windowStart + 5_400_000L) {
                        val (left, lw) = nowLine(size.width, nowMs, windowStart)
                        val cx = lw / 2f + left
                        val half = 5.dp.toPx()
                        val top = size.height - 6.dp.toPx()
                        val bottom = size.height
                        val path = Path().apply {
                            moveTo(cx - half, top)
                            lineTo(cx + half, top)
                            lineTo(cx, bottom)
                            close()
                        }
                        // Draw order matters: the optional outline goes first, then the now line,
                        // then the filled triangle on top so it covers both.
                        Retro.nowEdge?.let { drawPath(path, it, style = Stroke(2.dp.toPx())) }
                        drawNowLine(left, lw, top, size.height)
                        drawPath(path, Retro.now)
                    }
                }) {
                val colW = this.maxWidth
                for (i in 0 until 3) {
                    // Tick i marks windowStart + i × 30 min at i/3 of the width. For example, i =
                    // 2 sits at two thirds, 60 minutes in.
                    val t = windowStart + i * 1_800_000L
                    Box(Modifier.offset(x = colW * (i / 3f)).fillMaxHeight()
                            .drawBehind {
                                drawRect(Retro.mut, size = Size(1.5.dp.toPx(), size.height))
                            }
                            .padding(start = 7.5.dp), contentAlignment = Alignment.CenterStart) {
                        // The first tick carries the am/pm marker, with spaces removed and lowercased
                        BasicText(if (i == 0) hmA(t).replace(" ", "").lowercase() else hm(t),
                                  style = text(12.sp, Retro.deepOn), softWrap = false, maxLines = 1)
                    }
                }
            }
        }
        LazyColumn(
            Modifier.fillMaxSize().background(Retro.grid),
            state = listState
        ) {
            itemsIndexed(
                items = channels,
                key = { _, c -> c.number }
            ) { index, ch ->
                TimelineRow(channels, nowMs, windowStart, cursorMs, selectedNumber,
                            settings, reveal, firstRequester,
                            onSelectState, onWatchState, onHoldState, index, ch)
            }
        }
    }
}
