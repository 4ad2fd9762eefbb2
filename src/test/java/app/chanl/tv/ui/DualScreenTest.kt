/*
 * Adds a second display through ShadowDisplayManager and checks that SecondScreen, given the
 * display from rememberSecondDisplay, puts the guide content on it. It then checks three things:
 * DualScreen reports the display as available, Below.current holds its window, and
 * DualScreen.keysBelow points at that same window. A key dispatched to that window must reach the
 * focused text shown below.
 */
package app.chanl.tv.ui

import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.focusable
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDisplayManager

@RunWith(RobolectricTestRunner::class)
class DualScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun guideGoesToTheSecondDisplayAndTakesTheKeys() {
        ShadowDisplayManager.addDisplay("w480dp-h270dp")
        // Counts the key events that reach the content on the second display.
        var keys by mutableStateOf(0)
        rule.setContent {
            val display = rememberSecondDisplay()
            if (display != null) SecondScreen(display, guide = true) {
                val focus = remember { FocusRequester() }
                BasicText("guide below $keys", Modifier.focusRequester(focus).onKeyEvent { keys++; true }.focusable())
                // Focus is requested once the content is composed, so the text can receive the
                // key.
                LaunchedEffect(Unit) { focus.requestFocus() }
            }
        }
        rule.waitForIdle()
        assertTrue(DualScreen.available)
        val below = Below.current!!
        assertEquals(below.window, DualScreen.keysBelow)
        // The key is dispatched through the second screen's window, not the activity, so the count
        // shows the keys go below.
        DualScreen.keysBelow!!.superDispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        rule.waitForIdle()
        assertEquals(1, keys)
    }
}
