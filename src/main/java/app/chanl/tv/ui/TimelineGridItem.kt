package app.chanl.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import app.chanl.tv.data.AppSettings
import app.chanl.tv.data.GuideChannel

/** One channel row of the timeline grid; only the selected channel's row takes the focus requester. */
internal class TimelineGridItem(
    private val items: List<GuideChannel>,
    private val nowMs: Long,
    private val windowStart: Long,
    private val cursorMs: Long,
    private val selectedNumber: Int,
    private val settings: AppSettings,
    private val reveal: RevealState?,
    private val focus: FocusRequester,
    private val selectDelegate: State<(GuideChannel) -> Unit>,
    private val watchDelegate: State<(GuideChannel) -> Unit>,
    private val holdDelegate: State<(GuideChannel) -> Unit>
) {
    /**
     * Called per lazy-list index; the index must be within items or get throws.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val ch = items.get(index)
        // Callbacks read the delegate State when fired, so the latest lambda runs without
        // rebuilding this item.
        TimelineRow(
            channel = ch,
            nowMs = nowMs,
            windowStart = windowStart,
            cursorMs = cursorMs,
            selected = ch.number == selectedNumber,
            settings = settings,
            reveal = reveal,
            modifier = if (ch.number == selectedNumber) Modifier.focusRequester(focus) else Modifier,
            onSelect = { selectDelegate.value(ch) },
            onWatch = { watchDelegate.value(ch) },
            onHold = { holdDelegate.value(ch) }
        )
    }
}
