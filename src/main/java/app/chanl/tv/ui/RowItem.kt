package app.chanl.tv.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.onKeyEvent

/**
 * One item of a row list: wraps [row] in a key handler and hands the first row
 * the [first] focus requester.
 */
class RowItem(
    private val items: List<Any>,
    private val onLeft: () -> Unit,
    private val onTop: (() -> Unit)?,
    private val row: @Composable (index: Int, requester: FocusRequester?) -> Unit,
    private val first: FocusRequester,
) {
    /**
     * Every entry of items must be a Number, or the cast throws ClassCastException; i must also be
     * within items.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        (items[i] as Number).toInt()
        // Key handler is rebuilt only when onLeft, i or onTop change.
        val onKey = remember(onLeft, i, onTop) { RowKeyHandler(onLeft, i, onTop) }
        // Key events reach onKey only if the focused content inside the row leaves them
        // unconsumed.
        Box(
            Modifier.onKeyEvent(onKey),
            contentAlignment = Alignment.TopStart,
        ) {
            // Only the first row gets the focus requester.
            row(i, if (i == 0) first else null)
        }
    }
}
