package app.chanl.tv.ui

import androidx.compose.runtime.State
import app.chanl.tv.data.GuideChannel

/** Watches [ch] through the current watch callback, as [SelectChannelAction] does for select. */
internal class WatchChannelAction(
    private val ch: GuideChannel,
    private val watch: State<(Int) -> Unit>,
) : () -> Unit {
    override fun invoke() {
        // The callback is read at call time, so the newest watch callback runs.
        watch.value.invoke(ch.number)
    }
}
