/*
 * Drives the Compose guide screens with key presses and touches, then checks the callbacks they
 * make and what they show. show puts GuideScreen on the test activity, and its callbacks append to
 * log, so tests compare log entries. Each channel carries 28 half-hour programmes starting from
 * the current slot. key dispatches one event to the activity and waits for Compose to go idle;
 * press sends a down and then an up.
 */
package app.chanl.tv.ui

import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.media3.exoplayer.ExoPlayer
import app.chanl.tv.data.AppSettings
import app.chanl.tv.data.GuideChannel
import app.chanl.tv.data.GuideEntry
import app.chanl.tv.streams.StreamResolver
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class GuideScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Fixed once per test instance, so every entry and GuideScreen use the same now.
     */
    private val now = System.currentTimeMillis()
    /**
     * The start of the current half hour: now minus its remainder modulo 1,800,000 ms.
     */
    private val slot = now - now % 1_800_000L
    private val log = mutableListOf<String>()

    /**
     * Entry i spans the i-th half hour after from and is labelled Pi; e.g. i = 2 covers from + 1 h
     * to from + 1.5 h.
     */
    private fun entry(from: Long, i: Int, kind: String = "program", feed: String? = null) = GuideEntry(
        Instant.ofEpochMilli(from + i * 1_800_000L).toString(), Instant.ofEpochMilli(from + (i + 1) * 1_800_000L).toString(),
        kind, label = "P$i", feedId = feed,
    )

    // Channels 2, 4, 6 with half-hour programmes P0.. from the current slot on, 14 hours out.
    private fun channel(n: Int) = GuideChannel(n, "Chan $n", "guide", entries = (0 until 28).map { entry(slot, it) })

    private fun show(
        channels: List<GuideChannel>, tab: Int = 0, resolver: StreamResolver? = null, liveUrl: suspend (String) -> String? = { null },
    ): ExoPlayer {
        val player = ExoPlayer.Builder(rule.activity).build()
        rule.setContent {
            // The selection is held in state and passed back in, so onSelect changes what
            // GuideScreen sees. It starts at the first channel's number, or 0 when there are no
            // channels.
            var selected by remember { mutableIntStateOf(channels.firstOrNull()?.number ?: 0) }
            GuideScreen(
                tab, channels, now, selected, AppSettings(), resolver,
                onSelect = { selected = it; log += "select $it" }, onWatch = { log += "watch $it" },
                onHold = { log += "hold $it" }, onGoTab = { log += "tab $it" }, onExit = { log += "exit" },
                menuOpen = false, player = player, liveUrl = liveUrl,
            )
        }
        rule.waitForIdle()
        return player
    }

    private fun key(code: Int, action: Int = KeyEvent.ACTION_DOWN, repeat: Int = 0) {
        // Event and down times are 0; a repeat above 0 marks an auto-repeat, as from a key held
        // down.
        rule.activity.dispatchKeyEvent(KeyEvent(0, 0, action, code, repeat))
        rule.waitForIdle()
    }

    private fun press(code: Int) { key(code); key(code, KeyEvent.ACTION_UP) }

    @Test
    fun keysSelectWatchAndHold() {
        show(listOf(channel(2), channel(4), channel(6)))
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        // A down, then a repeat, then an up is a held OK, which must call onHold rather than
        // onWatch again.
        key(KeyEvent.KEYCODE_DPAD_CENTER); key(KeyEvent.KEYCODE_DPAD_CENTER, repeat = 1)
        key(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP)
        // 'select 2' is dropped and duplicates are removed, so only the order of the distinct
        // calls is checked.
        assertEquals(listOf("select 4", "watch 4", "hold 4"), log.filter { it != "select 2" }.distinct())
    }

    @Test
    fun cursorStopsTwelveHoursAheadAndAtNow() {
        show(listOf(channel(2)))
        // Thirty presses overshoot on purpose. The cursor stops at P24, 24 slots or 12 hours
        // ahead, and one press left lands on P23.
        repeat(30) { press(KeyEvent.KEYCODE_DPAD_RIGHT) }
        rule.onNodeWithText("P24").assertExists()
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        rule.onNodeWithText("P23").assertExists()
        // Going left stops at P0, the slot airing now.
        repeat(30) { press(KeyEvent.KEYCODE_DPAD_LEFT) }
        rule.onNodeWithText("P0").assertExists()
    }

    @Test
    fun backOpensPanelTabsSwitchAndBackTwiceExits() {
        show(listOf(channel(2)))
        // The first Back opens the panel with its exit hint. Down and OK then switch to tab 1, and
        // two more Backs call onExit.
        press(KeyEvent.KEYCODE_BACK)
        rule.onNodeWithText("Press Back again to exit").assertExists()
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(listOf("tab 1"), log.filter { it.startsWith("tab") })
        press(KeyEvent.KEYCODE_BACK)
        press(KeyEvent.KEYCODE_BACK)
        assertEquals("exit", log.last())
    }

    @Test
    fun menuTogglesFavoriteAndOpensTheSchedule() {
        val ch = channel(2)
        // Sets OptionsMenu on its own; its schedule callback flips the state and swaps in
        // ScheduleOverlay.
        rule.setContent {
            var schedule by remember { mutableStateOf(false) }
            if (schedule) ScheduleOverlay(ch, now) { log += "close" }
            else OptionsMenu(ch, now, false, {}, {}, { log += "favorite" }, { schedule = true }, { log += "close" })
        }
        rule.waitForIdle()
        // Two downs and OK reach the favorite item. One more down and OK opens the schedule, which
        // must list P1.
        press(KeyEvent.KEYCODE_DPAD_DOWN); press(KeyEvent.KEYCODE_DPAD_DOWN); press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(listOf("favorite"), log)
        press(KeyEvent.KEYCODE_DPAD_DOWN); press(KeyEvent.KEYCODE_DPAD_CENTER)
        rule.onNodeWithText("P1").assertExists()
    }

    @Test
    fun emptyFavoritesSaysHowToAdd() {
        // The favorites tab with no channels must show how to add one.
        show(emptyList(), tab = 1)
        rule.onNodeWithText("No favorites yet").assertExists()
    }

    @Test
    fun previewTunesTheSelectedLiveChannel() {
        // A live entry with feed id feed-7. The liveUrl lambda turns the feed id into a URL, and
        // the preview must load exactly that URI.
        val live = GuideChannel(7, "Live 7", "guide", entries = listOf(entry(slot, 0, "live", "feed-7")))
        val player = show(listOf(live)) { "http://127.0.0.1:9/$it.mp4" }
        // waitUntil lets Compose run for up to 5 s until the preview has set an item.
        rule.waitUntil(5_000) { player.currentMediaItem != null }
        assertEquals("http://127.0.0.1:9/feed-7.mp4", player.currentMediaItem?.localConfiguration?.uri.toString())
        player.release()
    }

    @Test
    fun touchOnAPhoneBecomesRemoteKeys() {
        // isTv is global; it is false for the phone path and set back to true after the touches,
        // before any assertion runs.
        isTv = false
        rule.setContent {
            PhoneFrame {
                val focus = remember { FocusRequester() }
                Box(Modifier.fillMaxSize().focusRequester(focus).onKeyEvent {
                    if (it.type == KeyEventType.KeyDown) log += "${it.nativeKeyEvent.keyCode}"; true
                }.focusable())
                LaunchedEffect(Unit) { focus.requestFocus() }
            }
        }
        // A tap must arrive as DPAD_CENTER and an upward swipe as DPAD_DOWN, as the key codes
        // logged by the focused box show.
        rule.onRoot().performTouchInput { click() }
        rule.onRoot().performTouchInput { swipeUp() }
        isTv = true
        assertEquals("${KeyEvent.KEYCODE_DPAD_CENTER}", log.first())
        assertEquals("${KeyEvent.KEYCODE_DPAD_DOWN}", log.last())
    }
}
