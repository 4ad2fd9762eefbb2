package app.chanl.tv.ui

import androidx.compose.runtime.State
import app.chanl.tv.data.GuideChannel

/** Passes a hold on [ch] to the current hold callback. */
internal class HoldChannelAction(
    private val ch: GuideChannel,
    private val hold: State<(Int) -> Unit>,
) : () -> Unit {
    override fun invoke() {
        // The callback is read at call time, so the newest hold callback runs.
        hold.value.invoke(ch.number)
    }
}
