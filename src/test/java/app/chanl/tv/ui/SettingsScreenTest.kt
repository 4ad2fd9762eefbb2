/*
 * Drives the settings screen with the remote and checks that a changed stream quality is written
 * to Prefs. The screen's state is seeded from stored settings and each change is saved; a fresh
 * Prefs then reads the value back.
 */
package app.chanl.tv.ui

import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import app.chanl.tv.StartApp
import app.chanl.tv.data.MaxQuality
import app.chanl.tv.data.Prefs
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class SettingsScreenTest {
    @Test
    fun aChangedSettingIsSavedAndReadBackAfterARestart() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val prefs = Prefs(activity)
        // As App() passes it: onChange saves through Prefs
        activity.setContent {
            // Seeded from storage and remembered, so each onChange both recomposes the screen and
            // writes through Prefs.
            var settings by remember { mutableStateOf(prefs.settings()) }
            SettingsScreen(settings, null, "1.0", {}, { settings = it; prefs.save(it) }, {}, {}, {}, {}, {})
        }
        StartApp.settle(300)
        // Down to Streams, Right into it (Quality), Right to the next quality
        listOf(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT).forEach { press(activity, it) }
        // A new Prefs over the same activity reads what was stored rather than the screen's state,
        // which is how the restart is imitated.
        assertEquals(MaxQuality.HD.order, Prefs(activity).settings().streamPrefs().qualityOrder)
    }
}

/** One remote press: key down and up, then a moment for the screen. */
fun press(activity: ComponentActivity, code: Int) {
    // Shared with WatchTest in this package.
    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    StartApp.settle(150)
}
