/*
 * Unit checks of Gamepad: how pad buttons map to remote keys, and how stick and hat values pick a
 * single D-pad direction.
 */
package app.chanl.tv.ui

import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class GuideRulesTest {
    @Test
    fun padButtonsMapToRemoteKeys() {
        assertEquals(KeyEvent.KEYCODE_DPAD_CENTER, Gamepad.remoteKey(KeyEvent.KEYCODE_BUTTON_A))
        assertEquals(KeyEvent.KEYCODE_BACK, Gamepad.remoteKey(KeyEvent.KEYCODE_BUTTON_START))
        assertEquals(KeyEvent.KEYCODE_CHANNEL_DOWN, Gamepad.remoteKey(KeyEvent.KEYCODE_BUTTON_R1))
        // A key that is not a pad button maps to null.
        assertNull(Gamepad.remoteKey(KeyEvent.KEYCODE_DPAD_UP))
    }

    @Test
    fun stickAndHatPickOneDirection() {
        assertEquals(KeyEvent.KEYCODE_DPAD_UP, Gamepad.direction(0.7f, -0.7f, 0f, 0f))
        // A diagonal of 0.5 and 0.5 picks no direction and returns 0.
        assertEquals(0, Gamepad.direction(0.5f, 0.5f, 0f, 0f))
        assertEquals(KeyEvent.KEYCODE_DPAD_LEFT, Gamepad.direction(0.9f, 0f, -1f, 0f))
    }
}
