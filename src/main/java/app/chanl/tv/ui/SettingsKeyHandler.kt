package app.chanl.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import app.chanl.tv.data.AppSettings

/**
 * The settings page's keys, lifted out of `SettingsScreen`. Up and down walk the section rail or the
 * section's rows; left and right step a `Choice` row, right runs a `Link` row, and left from a row that
 * can't step goes back to the rail. Back is left to the system.
 */
internal class SettingsKeyHandler(
    private val items: List<Item>,
    private val sections: List<Section>,
    private val onChange: (AppSettings) -> Unit,
    private val zoneState: MutableState<SettingsZone>,
    private val itemState: MutableIntState,
    private val sectionState: MutableIntState,
) : (KeyEvent) -> Boolean {

    /** true = handled; back is never handled, so that it keeps its system handling. */
    override fun invoke(ev: KeyEvent): Boolean {
        // Checked before the event type, so both the press and the release of back go unhandled.
        if (ev.key == Key.Back) return false
        if (ev.type == KeyEventType.KeyUp) {
            // Centre acts on release and other releases go unhandled, while centre's press is
            // consumed below.
            if (!isSelect(ev.key)) return false
            // Centre opens a section's rows from the rail and activates a row in them.
            if (zoneState.value == SettingsZone.SECTIONS) itemState.open(items, zoneState)
            else items.getOrNull(itemState.intValue).activate(onChange)
            return true
        }
        if (ev.type != KeyEventType.KeyDown) return false
        when (zoneState.value) {
            // From the rail, right opens the selected section's rows.
            SettingsZone.SECTIONS -> when (ev.key) {
                // Stops at either end without wrapping.
                Key.DirectionUp -> if (sectionState.intValue > 0) sectionState.intValue--
                Key.DirectionDown -> if (sectionState.intValue < sections.lastIndex) sectionState.intValue++
                Key.DirectionRight -> itemState.open(items, zoneState)
                else -> {}
            }
            SettingsZone.ITEMS -> when (ev.key) {
                // Right runs a link row, or steps a choice row forward.
                Key.DirectionRight -> (items.getOrNull(itemState.intValue) as? Item.Link)?.run()
                    ?: (items.getOrNull(itemState.intValue) as? Item.Choice)?.let { c ->
                        val next = c.current + 1
                        // Stepping past the last choice does nothing; a row that is neither link
                        // nor choice ignores right.
                        if (next in c.choices.indices) onChange(c.pick(next))
                    }
                // Left steps a choice row back; where it can't step, it returns to the rail.
                Key.DirectionLeft -> {
                    val c = items.getOrNull(itemState.intValue) as? Item.Choice
                    // No choice row gives -2 and the first choice (current 0) gives -1; neither is
                    // a valid index, so focus returns to the rail.
                    val prev = (c?.current ?: -1) - 1
                    if (c != null && prev in c.choices.indices) onChange(c.pick(prev))
                    else zoneState.value = SettingsZone.SECTIONS
                }
                Key.DirectionUp -> itemState.move(items, -1)
                Key.DirectionDown -> itemState.move(items, +1)
                else -> {}
            }
        }
        // Every press in either zone is reported handled, unlisted keys included.
        return true
    }
}
