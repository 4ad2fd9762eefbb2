package app.chanl.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import app.chanl.tv.data.AppSettings
import app.chanl.tv.data.GuideChannel
import app.chanl.tv.data.cellsIn
import app.chanl.tv.streams.StreamResolver

private fun selectedIndex(state: MutableIntState): Int = state.intValue

fun pick(onPick: (Int) -> Unit, selected: MutableIntState, i: Int) {
    // The first press on a row selects it; pressing the selected row again picks it.
    if (i == selectedIndex(selected)) onPick(i) else setSelectedIndex(selected, i)
}

/** Time the preview is tuned to, or null for live-now. */
private fun targetMs(state: MutableState<Long>): Long? = state.value

/** Whether a timeline cell is opened. */
fun isOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }

fun focusedIndex(state: MutableIntState): Int = state.intValue

private fun isPanelOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setPanelOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }

/** Close the opened cell together with its panel. */
fun closePanel(state: MutableState<Boolean>, state1: MutableState<Boolean>) { setOpen(state, false); setPanelOpen(state1, false) }

/** A timeline-cell press: the first press opens the cell at row [i], the
 *  next opens its panel, and a press with the panel open runs [function]. */
private fun onCellClick(
    i: Int,
    function: () -> Unit,
    state: MutableState<Boolean>,
    state1: MutableIntState,
    state2: MutableState<Boolean>
) {
    if (!isOpen(state)) { setFocusedIndex(state1, i); setOpen(state, true); return }
    if (isPanelOpen(state2)) function() else setPanelOpen(state2, true)
}

fun isSheetVisible(state: MutableState<Boolean>): Boolean = state.value
fun setSheetVisible(state: MutableState<Boolean>, z: Boolean) { state.value = z }

private fun pendingIndex(state: MutableIntState): Int = state.intValue

/** Move the target to the adjacent program on [channel]: forward up to 12h
 *  past [baseMs], or back, where a cell starting at or before [baseMs]
 *  returns the target to null. */
fun step(
    channel: GuideChannel?,
    baseMs: Long,
    nowMs: Long,
    target: MutableState<Long>,
    forward: Boolean
) {
    val ch = channel ?: return
    val dayEnd = baseMs + 12 * 3_600_000L
    // Cells are fetched from 6h before to 15h after baseMs, a span wider than the 12h limit, so
    // the neighbours of the current program are present.
    val cells =
        cellsIn(
            ch,
            baseMs - 6 * 3_600_000L,
            baseMs + 15 * 3_600_000L
        )
    // Steps are taken from the program airing at nowMs, not from the current target; if nowMs
    // falls in a gap between cells, nothing changes.
    val idx = cells.indexOfFirst { nowMs in it.startMs until it.endMs }
    if (idx < 0) return
    if (forward) {
        val next = cells.getOrNull(idx + 1) ?: return
        // A next program starting after dayEnd leaves the target unchanged rather than clearing
        // it.
        if (next.startMs <= dayEnd) setTargetMs(target, next.startMs)
    } else {
        val prev = cells.getOrNull(idx - 1)
        setTargetMs(target, if (prev != null && prev.startMs > baseMs) prev.startMs else null)
    }
}

@Composable
private fun guideBody(
    channel: GuideChannel?,
    otherChannel: GuideChannel?,
    baseMs: Long,
    nowMs: Long,
    z: Boolean,
    resolver: StreamResolver,
    settings: AppSettings,
    compact: Boolean,
    player: ExoPlayer,
    function: @Composable () -> Unit
) {
    val ch = channel ?: return
    DualTop(
        otherChannel ?: ch,
        ch,
        baseMs,
        nowMs,
        z,
        resolver,
        settings,
        !compact,
        player,
        function
    )
}

private fun onTabSelected(
    i: Int,
    function: (Int) -> Unit,
    state: MutableState<Boolean>,
    state1: MutableState<Boolean>,
    i1: Int
) {
    // Any tab press closes the cell and its panel, even on the current tab; the callback runs only
    // when the tab changes.
    closePanel(state, state1)
    if (i1 != i) function(i1)
}
