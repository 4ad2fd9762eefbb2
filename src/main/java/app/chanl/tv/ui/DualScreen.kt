package app.chanl.tv.ui

import android.content.Context
import android.content.ContextWrapper
import android.hardware.display.DisplayManager
import android.util.Log
import android.view.Display
import android.view.Window
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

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

/** Tracks the second display picked by [DualScreen], updating as displays come and go. */
@Composable
fun rememberSecondDisplay(): Display? {
	val context = LocalContext.current
	val displays = remember { context.getSystemService(DisplayManager::class.java) }
	// The first pick runs once, and from then on only the listener updates it.
	val found = remember { mutableStateOf(DualScreen.pick(displays!!)) }
	DisposableEffect(displays) {
		val listener = object : DisplayManager.DisplayListener {
			override fun onDisplayAdded(id: Int) { found.value = DualScreen.pick(displays!!) }
			override fun onDisplayRemoved(id: Int) { found.value = DualScreen.pick(displays!!) }
			override fun onDisplayChanged(id: Int) { found.value = DualScreen.pick(displays!!) }
		}
		displays!!.registerDisplayListener(listener, null)
		onDispose { displays!!.unregisterDisplayListener(listener) }
	}
	DualScreen.available = found.value != null
	return found.value
}

/** Shows [content] on [display], scaled so the screen is 960 units wide. */
@Composable
fun SecondScreen(
	display: Display,
	guide: Boolean,
	content: @Composable () -> Unit,
) {
	val owner = findActivity(LocalContext.current)
	val latest by rememberUpdatedState(content)
	DisposableEffect(display, owner) {
		val below = Below(owner, display) {
			BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black)) {
				// Density here is pixels per unit, so 960 units always span the full width. A 1920
				// px wide display gives density 2, so 960 units = 1920 px. Font scale stays at 1.
				CompositionLocalProvider(
					LocalDensity provides Density(constraints.maxWidth / 960f, 1f),
				) { Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) { latest() } }
			}
		}
		// A failed show() is logged instead of crashing the composition, and such a window is
		// never dismissed.
		val shown = runCatching { below.show() }
		shown.exceptionOrNull()?.let { Log.w("chanl", "second screen: ${it.message}") }
		if (shown.isSuccess)
			Log.i("chanl", "second screen: ${display.name} ${display.mode.physicalWidth}x${display.mode.physicalHeight}")
		onDispose {
			// Key routing is cleared before dismissing, so keys never go to a window that has been
			// taken down.
			DualScreen.keysBelow = null
			if (shown.isSuccess) below.dismiss()
		}
	}
	// While the guide is shown, keys go to the window on the second screen.
	DisposableEffect(display, guide) {
		// This reruns whenever guide or display changes, and the previous run's onDispose clears
		// routing first.
		DualScreen.keysBelow = if (guide) Below.current?.window else null
		onDispose { DualScreen.keysBelow = null }
	}
}

private fun findActivity(context: Context): ComponentActivity {
	var current = context
	// Walks the ContextWrapper chain to the hosting activity and throws if there is none.
	while (current !is ComponentActivity) current = (current as? ContextWrapper)?.baseContext ?: error("no activity")
	return current
}
