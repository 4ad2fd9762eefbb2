package app.chanl.tv.ui

import androidx.compose.runtime.State
import app.chanl.tv.data.GuideChannel

/** Selects [ch] through the current select callback. */
internal class SelectChannelAction(
    private val ch: GuideChannel,
    private val select: State<(Int) -> Unit>,
) : () -> Unit {
    override fun invoke() {
        // The callback is read at call time, so a replaced callback takes effect without
        // recreating this action.
        select.value.invoke(ch.number)
    }
}
