package app.chanl.tv.ui

import android.os.Handler
import android.os.Looper
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent

/**
 * send gets a d-pad key code, a key action and a repeat count; repeats run on the main looper.
 */
class Gamepad(private val send: (code: Int, action: Int, repeat: Int) -> Unit) {
    private val main = Handler(Looper.getMainLooper())
    private var held = 0
    private var repeats = 0
    private val repeat = object : Runnable {
        override fun run() {
            // Repeat counts start at 1; the first down carries 0.
            repeats++
            send(held, KeyEvent.ACTION_DOWN, repeats)
            main.postDelayed(this, EVERY_MS)
        }
    }

    // Turns joystick stick and hat movement into d-pad key presses: a down when
    // a direction is reached, repeats while it is held, an up when it is left.
    fun motion(e: MotionEvent): Boolean {
        // Other sources and actions return false and are left to the caller.
        if (!e.isFromSource(InputDevice.SOURCE_JOYSTICK) || e.actionMasked != MotionEvent.ACTION_MOVE) {
            return false
        }
        val direction = direction(
            e.getAxisValue(MotionEvent.AXIS_X),
            e.getAxisValue(MotionEvent.AXIS_Y),
            e.getAxisValue(MotionEvent.AXIS_HAT_X),
            e.getAxisValue(MotionEvent.AXIS_HAT_Y),
        )
        // Same direction: the event is consumed without restarting the repeat timing.
        if (direction == held) return true
        // Cancelled before the up so no repeated down follows it.
        main.removeCallbacks(repeat)
        held.takeIf { it != 0 }?.let { send(it, KeyEvent.ACTION_UP, 0) }
        held = direction
        repeats = 0
        if (held != 0) {
            send(held, KeyEvent.ACTION_DOWN, 0)
            // The first repeat comes after 400 ms, then every 110 ms while held.
            main.postDelayed(repeat, FIRST_MS)
        }
        return true
    }

    companion object {
        // The remote key a controller button stands for, or null.
        fun remoteKey(code: Int): Int? = when (code) {
            KeyEvent.KEYCODE_BUTTON_A -> KeyEvent.KEYCODE_DPAD_CENTER
            KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_BUTTON_SELECT -> KeyEvent.KEYCODE_BACK
            KeyEvent.KEYCODE_BUTTON_L1 -> KeyEvent.KEYCODE_CHANNEL_UP
            KeyEvent.KEYCODE_BUTTON_R1 -> KeyEvent.KEYCODE_CHANNEL_DOWN
            else -> null
        }

        // Which d-pad direction the hat, or the stick when the hat is centred,
        // points at, or 0. Negative y is up.
        private const val STICK = 0.55f

        fun direction(x: Float, y: Float, hatX: Float, hatY: Float): Int {
            // The hat overrides the stick whenever it is off-centre.
            val px = if (hatX == 0f && hatY == 0f) x else hatX
            val py = if (hatX == 0f && hatY == 0f) y else hatY
            // Vertical wins ties: x 0.7 and y -0.7 gives up; 0.5 in any direction gives 0.
            if (Math.abs(py) >= Math.abs(px) && py <= -STICK) return KeyEvent.KEYCODE_DPAD_UP
            if (Math.abs(py) >= Math.abs(px) && py >= STICK) return KeyEvent.KEYCODE_DPAD_DOWN
            if (px <= -STICK) return KeyEvent.KEYCODE_DPAD_LEFT
            if (px >= STICK) return KeyEvent.KEYCODE_DPAD_RIGHT
            return 0
        }

        const val FIRST_MS = 400L
        const val EVERY_MS = 110L
    }
}
