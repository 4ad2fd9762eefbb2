package app.chanl.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import app.chanl.tv.data.AppSettings
import app.chanl.tv.data.Look
import app.chanl.tv.ui.skins.Skin

/**
 * The remote in the skin browser. Up and down move between the skins, and down past the last one
 * drops onto the USE button; right opens a configurable skin's panel, whose zones are walked the
 * same way.
 */
private class SkinBrowserKeyHandler(
    private val skins: List<Skin>,
    private val skin: Skin,
    private val settings: AppSettings,
    private val onPreview: (AppSettings) -> Unit,
    private val pressedState: MutableState<Boolean>,
    private val looks: List<Look>,
    private val onLooks: (List<Look>) -> Unit,
    private val onKeep: () -> Unit,
    private val canSave: Boolean,
    private val look: Look,
    private val askState: MutableIntState,
    private val askDeleteState: MutableState<Boolean>,
    private val jState: MutableIntState,
    private val zoneState: MutableState<Zone>,
    private val configState: MutableState<Boolean>,
    private val iState: MutableIntState,
    private val looksCount: Int,
) : (KeyEvent) -> Boolean {

    /**
     * These delegates read and write the caller's shared state, so changes here show up in the UI
     * at once.
     */
    private var pressed by pressedState
    private var askIndex by askState
    private var askDelete by askDeleteState
    private var zone by zoneState
    private var config by configState
    /**
     * i is only read here; land is handed iState to move the selection.
     */
    private val i by iState

    override fun invoke(ev: KeyEvent): Boolean {
        // Back is not consumed, so it goes on to the outer handler.
        if (ev.key == Key.Back) return false
        if (isSelect(ev.key)) {
            // Select acts on release. Only the first KeyDown arms it, because key repeats have a
            // repeatCount above 0. A KeyUp with no armed press does nothing.
            if (ev.type == KeyEventType.KeyDown && ev.nativeKeyEvent.repeatCount == 0) pressed = true
            if (ev.type == KeyEventType.KeyUp && pressed) {
                pressed = false
                ok(looks, onLooks, onKeep, canSave, look, askState, askDeleteState, jState, onPreview, settings, skin, zoneState)
            }
            return true
        }
        // Every other event except KeyDown is swallowed without effect, so a held direction acts
        // once per repeat.
        if (ev.type != KeyEventType.KeyDown) return true
        // A prompt is open while askIndex is 0 or more. Left and right flip the delete choice, up
        // and down close the prompt, and all other keys are swallowed.
        if (askIndex >= 0) {
            when (ev.key) {
                Key.DirectionLeft, Key.DirectionRight -> askDelete = !askDelete
                Key.DirectionUp, Key.DirectionDown -> askIndex = -1
            }
            return true
        }
        if (!config) {
            when (ev.key) {
                // Up from USE goes back to the list without changing i. At the first skin, Up does
                // nothing.
                Key.DirectionUp -> if (zone == Zone.USE) zone = Zone.LIST else if (i > 0) land(onPreview, settings, skins, iState, i - 1)
                // Down past the last skin drops onto USE, and Down on USE does nothing.
                Key.DirectionDown -> if (zone == Zone.LIST) if (i < skins.lastIndex) land(onPreview, settings, skins, iState, i + 1) else zone = Zone.USE
                Key.DirectionRight -> if (skin.configurable) {
                    config = true
                    // The skin being configured is previewed first, so panel edits show on it.
                    if (settings.skin != skin.id) onPreview(settings.copy(skin = skin.id))
                    enter(zoneState, look, jState, Zone.MAIN)
                }
            }
            return true
        }

        // Up and down in the panel walk this order and stop at its ends, because getOrNull returns
        // null there. A zone missing from the list has index -1, so Up does nothing and Down
        // enters MAIN.
        val order = listOf(Zone.MAIN, Zone.ACCENT, Zone.NOW, Zone.POLE, Zone.LOOKS, Zone.USE)
        when (ev.key) {
            Key.DirectionLeft ->
                if (zone == Zone.USE) toList(configState, zoneState, askState)
                else move(looksCount, look, zoneState, jState, configState, askState, onPreview, settings, skin, -1)
            Key.DirectionRight ->
                if (zone != Zone.USE) move(looksCount, look, zoneState, jState, configState, askState, onPreview, settings, skin, 1)
            Key.DirectionUp -> order.getOrNull(order.indexOf(zone) - 1)?.let { enter(zoneState, look, jState, it) }
            Key.DirectionDown -> order.getOrNull(order.indexOf(zone) + 1)?.let { enter(zoneState, look, jState, it) }
        }
        return true
    }
}
