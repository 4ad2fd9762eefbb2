package app.chanl.tv.ui

import android.hardware.display.DisplayManager
import android.view.Display
import android.view.Window
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Dual-screen glue.
 *
 * Holds the composable to show on the [top] screen and whether a second
 * screen is [available], both as Compose state.
 */
object DualScreen {
    /**
     * Null means nothing is set for the top screen; assigning it recomposes readers.
     */
    var top: (@Composable () -> Unit)? by mutableStateOf(null)
    var available by mutableStateOf(false)

    /** Window whose key events belong to the lower screen. */
    var keysBelow: Window? = null

    /** Pick the first non-default PRESENTATION display if present, else the
     *  first non-default display that isn't off. Returns null if none. */
    fun pick(dm: DisplayManager): Display? {
        // A presentation display is returned without any state check, unlike the fallback below.
        val presentation = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
            .firstOrNull { it.displayId != Display.DEFAULT_DISPLAY }
        if (presentation != null) return presentation
        // Fallback: anything that isn't the default and is on.
        return dm.getDisplays().firstOrNull {
            // Only STATE_OFF is rejected here, so displays in a doze or unknown state still
            // qualify.
            it.displayId != Display.DEFAULT_DISPLAY && it.state != Display.STATE_OFF
        }
    }
}
