package app.chanl.tv

import android.content.pm.PackageManager
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.chanl.tv.data.Prefs
import app.chanl.tv.streams.MissLog
import app.chanl.tv.ui.DualScreen
import app.chanl.tv.ui.Gamepad
import app.chanl.tv.ui.isTv
import app.chanl.tv.ui.screenEdges
import java.io.File

class MainActivity : ComponentActivity() {

    // Turns pad motion into synthetic key events that go through dispatchKeyEvent below
    private val pad = Gamepad { code, action, repeat ->
        dispatchKeyEvent(KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, code, repeat))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A leanback device counts as a TV
        isTv = packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        // The screen-edges preference is read once, at launch
        screenEdges = Prefs(this).settings().screenEdges
        // Misses go to the app's external files dir, or its internal one when there is none
        MissLog.file = File(getExternalFilesDir(null) ?: filesDir, "misses.txt")
        // Off a TV, hide the system bars; a swipe shows them for a while
        if (!isTv) {
            WindowCompat.getInsetsController(window, window.decorView).apply {
                hide(WindowInsetsCompat.Type.systemBars())
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }
        // Composed only after isTv, screenEdges and MissLog.file are set.
        setContent { App() }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only down events are logged, including each auto-repeat.
        if (event.action == KeyEvent.ACTION_DOWN) Log.i("chanl-play", "key ${KeyEvent.keyCodeToString(event.keyCode)}")
        // Pad keys are carried over as a fresh event with the remote key they map to
        val mapped = Gamepad.remoteKey(event.keyCode)
        val keyed = if (mapped == null) event else KeyEvent(
            event.downTime, event.eventTime, event.action, mapped, event.repeatCount,
            event.metaState, event.deviceId, event.scanCode, event.flags, event.source
        )
        // While the second screen takes keys, everything but back is offered to its window first
        val panel = DualScreen.keysBelow
        if (panel != null && keyed.keyCode != KeyEvent.KEYCODE_BACK) {
            // Pad keys the panel leaves unhandled still count as consumed, so neither form of the
            // pad key goes further; other keys fall back to the normal path.
            return panel.superDispatchKeyEvent(keyed) || mapped != null || super.dispatchKeyEvent(event)
        }
        if (mapped == null) return super.dispatchKeyEvent(event)
        if (mapped == KeyEvent.KEYCODE_BACK) {
            // Back that no view handles goes to the back dispatcher on release
            if (!window.superDispatchKeyEvent(keyed) && event.action == KeyEvent.ACTION_UP && !event.isCanceled) {
                onBackPressedDispatcher.onBackPressed()
            }
            // Both down and up are consumed, so the dispatcher runs once per press, and only on a
            // release that was not cancelled.
            return true
        }
        super.dispatchKeyEvent(keyed)
        // Mapped keys are reported as consumed whether or not a view handled them.
        return true
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        // Motion the pad consumes never reaches the views.
        if (pad.motion(event)) return true
        return super.dispatchGenericMotionEvent(event)
    }
}
