/*
 * Turns D-pad key events on the plugins page into focus moves across three zones kept in
 * zoneState, with the list row in pickState and the action row in actionState. Arrow keys act on
 * KeyDown and move the zone or an index within bounds. Select acts on KeyUp: it enters the list,
 * passes the pick to choose, or runs the focused action and returns to the list. Returning true
 * consumes the event, while Back and other event types pass through.
 */
package app.chanl.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Plugins-page D-pad handling across the tab strip, the list and the action column. */
internal class PluginsKeyHandler(
    private val count: Int,
    private val actions: List<Pair<String, () -> Unit>>,
    private val onTab: (Int) -> Unit,
    private val entries: List<Entry>,
    private val zoneState: MutableState<PluginsZone>,
    private val extras: List<String>,
    private val onImport: () -> Unit,
    private val onReload: () -> Unit,
    private val pickState: MutableIntState,
    private val statusState: MutableState<String?>,
    private val refreshState: MutableIntState,
    private val actionState: MutableIntState,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.key == Key.Back) return false   // let Back pass through
        // Only a Select release acts here and other releases are passed on; Select's press reaches
        // the when below, matches nothing, and is still consumed.
        if (event.type == KeyEventType.KeyUp) {
            if (!event.key.isSelect()) return false
            when (zoneState.value) {
                // From the tab strip, Select drops into the list.
                PluginsZone.TABS -> if (count > 0) zoneState.value = PluginsZone.LIST
                PluginsZone.LIST -> choose(extras, entries, onImport, onReload, actions,
                    pickState, statusState, refreshState, actionState, zoneState)
                PluginsZone.ACTIONS -> {
                    // An out-of-range actionState gives null, so nothing runs and the zone stays
                    // ACTIONS.
                    actions.getOrNull(actionState.intValue)?.second?.let {
                        it()
                        zoneState.value = PluginsZone.LIST
                    }
                }
            }
            return true
        }
        if (event.type != KeyEventType.KeyDown) return false
        when (zoneState.value) {
            PluginsZone.TABS -> when (event.key) {
                Key.DirectionLeft -> onTab(-1)
                Key.DirectionRight -> onTab(1)
                // Down into the list only when it has rows.
                Key.DirectionDown -> if (count > 0) zoneState.value = PluginsZone.LIST
            }
            PluginsZone.LIST -> when (event.key) {
                Key.DirectionUp -> {
                    // At row 0, Up leaves the list for the tab strip instead of clamping, so pick
                    // 2 goes to 1, then 0, then TABS.
                    if (pickState.intValue == 0) zoneState.value = PluginsZone.TABS
                    else pickState.intValue = pickState.intValue - 1
                }
                // Down stops at count - 1, so with count 3 the pick never passes 2.
                Key.DirectionDown -> if (pickState.intValue < count - 1) pickState.intValue = pickState.intValue + 1
                // Right opens the action column for a picked entry when there are actions.
                Key.DirectionRight -> if (pickState.intValue < entries.size && actions.isNotEmpty()) {
                    // The action column always opens at its first action; the guard above skips
                    // rows at or past entries.size even when count reaches them.
                    actionState.intValue = 0
                    zoneState.value = PluginsZone.ACTIONS
                }
            }
            PluginsZone.ACTIONS -> when (event.key) {
                Key.DirectionUp -> if (actionState.intValue > 0) actionState.intValue = actionState.intValue - 1
                Key.DirectionDown -> if (actionState.intValue < actions.lastIndex) actionState.intValue = actionState.intValue + 1
                // Left returns to the list without touching pickState, so the same row stays
                // picked.
                Key.DirectionLeft -> zoneState.value = PluginsZone.LIST
            }
        }
        return true
    }
}
