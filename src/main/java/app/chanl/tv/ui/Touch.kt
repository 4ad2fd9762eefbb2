package app.chanl.tv.ui

import android.app.Activity
import android.os.SystemClock
import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import app.chanl.tv.data.ScreenEdges
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sign

/**
 * True on a real TV. When false, [PhoneFrame] simulates a TV surface on a phone/tablet
 * and translates touches into remote key presses.
 */
var isTv = true

/**
 * The device's screen-edge kind; its margin sets the minimum width of the simulated
 * TV canvas in [PhoneFrame].
 */
var screenEdges by mutableStateOf(ScreenEdges.SMALL)

/**
 * Pixel offset of the simulated TV canvas' top-left corner inside the host window.
 * Zero when not simulating.
 */
val LocalScreenGutter: ProvidableCompositionLocal<IntOffset> = compositionLocalOf { IntOffset.Zero }

/**
 * Root wrapper: a pass-through on a real TV; on other devices renders [content] on a
 * fixed 960×540 canvas scaled to fit the window, with touches mapped to remote keys.
 */
@Composable
fun PhoneFrame(content: @Composable () -> Unit) {
    if (isTv) {
        content()
        return
    }
    BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        val winW = constraints.maxWidth.toFloat()
        val winH = constraints.maxHeight.toFloat()
        // Uniform scale = the tighter axis, so the 960×540 canvas is never clipped.
        val scale = min(winW / 960f, winH / 540f)
        // The canvas is at least as wide as the window minus the screen-edge margin on both sides.
        val margin = screenEdges.margin
        // Example: a 2400×1080 window gives scale 2 and a 1920 px canvas. A margin of 0.05 raises
        // the width to 0.9×2400 = 2160 px.
        val boxWidthPx = max(960f * scale, if (margin != null) (1f - margin * 2f) * winW else 0f)
        val boxHeightPx = 540f * scale
        val density = LocalDensity.current
        // The cast throws if the context is not an Activity.
        val activity = LocalContext.current as Activity

        Box(with(density) { Modifier.size(boxWidthPx.toDp(), boxHeightPx.toDp()) }) {
            // With density set to scale, one dp of content becomes scale pixels, so the content
            // lays out on a 960-dp-wide canvas.
            CompositionLocalProvider(
                LocalDensity provides Density(density = scale, fontScale = 1f),
                LocalScreenGutter provides IntOffset(
                    ((winW - boxWidthPx) / 2f).roundToInt(),
                    ((winH - boxHeightPx) / 2f).roundToInt()
                )
            ) {
                Box(Modifier.fillMaxSize().touchRemote(activity)) { content() }
            }
        }
    }
}

/**
 * Translates touches into remote key presses dispatched at [activity]: a tap is an OK
 * press, a long press is OK held, and a swipe walks focus with repeated D-pad presses.
 */
fun Modifier.touchRemote(activity: Activity): Modifier =
    pointerInput(Unit) {
        detectTapGestures(
            onLongPress = { press(activity, KeyEvent.KEYCODE_DPAD_CENTER, held = true) },
            onTap = { press(activity, KeyEvent.KEYCODE_DPAD_CENTER) }
        )
    }.pointerInput(Unit) {
        val step = 40.dp.toPx()
        var total = Offset.Zero
        // Axis locked once the drag passes one step: true = vertical, false = horizontal.
        var vertical: Boolean? = null
        detectDragGestures(
            onDragStart = {
                total = Offset.Zero
                vertical = null
            }
        ) { change, dragAmount ->
            change.consume()
            total += dragAmount
            if (vertical == null && (abs(total.x) >= step || abs(total.y) >= step)) {
                // A tie between the axes counts as vertical. Once set, the axis stays locked until
                // the next drag starts.
                vertical = abs(total.y) >= abs(total.x)
            }
            when (vertical) {
                true -> while (abs(total.y) >= step) {
                    // Direction is inverted, as when scrolling a list: dragging the finger up
                    // presses DOWN and dragging left presses RIGHT.
                    press(activity, if (total.y < 0f) KeyEvent.KEYCODE_DPAD_DOWN else KeyEvent.KEYCODE_DPAD_UP)
                    // Only one step is removed per press and the remainder is kept, so with a 40
                    // px step a drag of -100 px sends two DOWN presses and leaves -20 px for the
                    // next move.
                    total = total.copy(y = total.y - sign(total.y) * step)
                }
                false -> while (abs(total.x) >= step) {
                    press(activity, if (total.x < 0f) KeyEvent.KEYCODE_DPAD_RIGHT else KeyEvent.KEYCODE_DPAD_LEFT)
                    total = total.copy(x = total.x - sign(total.x) * step)
                }
                null -> Unit
            }
        }
    }

fun Modifier.onTap(action: () -> Unit): Modifier = composed {
    // pointerInput(Unit) never restarts, so the latest action is read through this state instead
    // of the one captured at first composition.
    val latest by rememberUpdatedState(action)
    pointerInput(Unit) { detectTapGestures(onTap = { latest() }) }
}

private fun press(activity: Activity, code: Int, held: Boolean = false) {
    val now = SystemClock.uptimeMillis()
    // The DOWN and UP events share one timestamp, so every press reads as instantaneous.
    activity.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0))
    if (held) {
        // A repeated down event marks the key as held.
        activity.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 1))
    }
    activity.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0))
}
