package app.chanl.tv.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Key handling for one row: LEFT runs [onLeft], RIGHT is consumed, and UP on the
 * first row runs [onTop] when one is given.
 */
internal class RowKeyHandler(
    private val onLeft: () -> Unit,
    private val index: Int,
    private val onTop: (() -> Unit)?,
) : (KeyEvent) -> Boolean {
    override fun invoke(k: KeyEvent): Boolean {
        // Only key-down acts, so key-up events are never consumed here.
        if (k.type != KeyEventType.KeyDown) return false
        when (k.key) {
            Key.DirectionLeft -> { onLeft(); return true }
            Key.DirectionRight -> return true // consumed so it goes no further
            // UP on any later row, or with no onTop, falls through to return false, leaving normal
            // focus movement alone.
            Key.DirectionUp -> if (index == 0 && onTop != null) { onTop(); return true }
            else -> {}
        }
        return false
    }
}
