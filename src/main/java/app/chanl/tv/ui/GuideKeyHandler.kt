/*
 * Routes remote key events for the guide in priority order: nothing while a menu is open, then the
 * tabs panel, then the themed channel list, then plain ←/→ timeline stepping. Returning true
 * consumes the event, and false lets other handlers see it. The panel, exit, cursor and hold
 * values are shared Compose state, so changes made here reach the caller. The other constructor
 * values are fixed when the handler is built.
 */
package app.chanl.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import app.chanl.tv.data.GuideChannel

/** Key handling for the guide: the tabs panel first, then the themed list (↑/↓ select,
 *  ←/→ move the timeline cursor via [step], SELECT watches or holds), otherwise only ←/→. */
@Suppress("LongParameterList")
internal class GuideKeyHandler(
    private val menuOpen: Boolean,
    private val tab: Int,
    private val onGoTab: (Int) -> Unit,
    private val themed: Boolean,
    private val selectedIndex: Int,
    private val channels: List<GuideChannel>,
    private val onSelect: (Int) -> Unit,
    private val channel: GuideChannel?,
    private val panelOpen: MutableState<Boolean>,
    private val panelIndex: MutableIntState,
    private val exitArmed: MutableState<Boolean>,
    private val nowMs: Long,
    private val cursorMs: Long,
    private val cursorAt: MutableState<Long?>,
    private val held: MutableState<Boolean>,
    private val onHold: (Int) -> Unit,
    private val onWatch: (Int) -> Unit,
    private val previewNumber: MutableIntState,
) : (KeyEvent) -> Boolean {
    override operator fun invoke(event: KeyEvent): Boolean {
        if (menuOpen) return false
        // Tabs panel owns the keys while open: ↑/↓ step, → closes, SELECT jumps + closes.
        if (panelOpen.value) {
            // Back is left unconsumed so outer back handling still sees it while the panel is
            // open.
            if (event.key == Key.Back) return false
            if (event.type == KeyEventType.KeyDown) {
                when (event.key) {
                    // Clamped to 0..Tabs.lastIndex with no wrap-around, so ↑ on the first tab
                    // stays put.
                    Key.DirectionUp -> panelIndex.intValue = (panelIndex.intValue - 1).coerceAtLeast(0)
                    Key.DirectionDown -> panelIndex.intValue = (panelIndex.intValue + 1).coerceAtMost(Tabs.lastIndex)
                    Key.DirectionRight -> closePanel(panelOpen, exitArmed)
                    else -> {}
                }
            }
            // Acting on release keeps this press's KeyUp from reaching the themed branch after the
            // panel closes, where a SELECT release would watch a channel.
            if (event.type == KeyEventType.KeyUp && event.key.isSelect()) {
                val jumpTo = panelIndex.intValue // read before closePanel()
                closePanel(panelOpen, exitArmed)
                // Picking the tab already shown only closes the panel.
                if (jumpTo != tab) onGoTab(jumpTo)
            }
            // Every other key, down or up, is swallowed so nothing reaches the list behind the
            // panel.
            return true
        }
        if (themed) {
            val down = event.type == KeyEventType.KeyDown
            when (event.key) {
                Key.DirectionUp, Key.DirectionDown -> {
                    if (down) {
                        val step = if (event.key == Key.DirectionUp) -1 else 1
                        // For example, selectedIndex 0 with ↑ gives -1, which is clamped to 0, so
                        // the first channel is reselected. The callback gets the channel number,
                        // not the index.
                        onSelect(channels[(selectedIndex + step).coerceIn(0, channels.lastIndex)].number)
                    }
                }
                Key.DirectionLeft, Key.DirectionRight -> {
                    if (down) step(channel, nowMs, cursorMs, cursorAt, event.key == Key.DirectionRight)
                }
                else -> {
                    if (!event.key.isSelect()) return false
                    // A repeating SELECT press is a hold; it fires once per press.
                    if (down && event.nativeKeyEvent.repeatCount >= 1 && !held.value) {
                        // The flag stops later repeats from calling onHold again and tells the
                        // release not to watch.
                        held.value = true
                        channel?.let { onHold(it.number) }
                    }
                    // Release: a short press watches the channel.
                    if (event.type == KeyEventType.KeyUp) {
                        if (!held.value) {
                            channel?.let { pick(onWatch, previewNumber, it.number) }
                        }
                        // Cleared on every release, so the next press starts out as a short press
                        // again.
                        held.value = false
                    }
                }
            }
            // In themed mode every arrow event is consumed, including KeyUp, along with SELECT.
            return true
        }
        // Outside themed mode only KeyDown of ← or → is consumed.
        if (event.type != KeyEventType.KeyDown) return false
        when (event.key) {
            Key.DirectionLeft -> step(channel, nowMs, cursorMs, cursorAt, false)
            Key.DirectionRight -> step(channel, nowMs, cursorMs, cursorAt, true)
            else -> return false
        }
        return true
    }
}
