/*
 * Opens the skin browser over the live guide of whichever skin the settings name, and steers it
 * with D-pad presses. Each change lands in the test's settings state, which redraws both the guide
 * behind and the browser. Saved looks go through PrefsLookStore, and OK sets kept. Every test must
 * call open() before pressing.
 */
package app.chanl.tv.ui

import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.media3.exoplayer.ExoPlayer
import app.chanl.tv.StartApp
import app.chanl.tv.data.AppSettings
import app.chanl.tv.data.GuideChannel
import app.chanl.tv.data.GuideEntry
import app.chanl.tv.data.Look
import app.chanl.tv.data.PrefsLookStore
import app.chanl.tv.ui.skins.GuideSkinState
import app.chanl.tv.ui.skins.Skins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class SkinBrowserTest {
    private val now = System.currentTimeMillis()
    /**
     * Two channels, each with one programme from ten minutes ago to thirty minutes ahead, so the
     * guide has a current show whatever time it draws.
     */
    private val channels = listOf(1 to "Harbor Live", 2 to "Night Owl").map { (n, name) ->
        GuideChannel(n, name, "loop", entries = listOf(GuideEntry(
            Instant.ofEpochMilli(now - 600_000).toString(), Instant.ofEpochMilli(now + 1_800_000).toString(),
            "program", title = "Show $n")))
    }
    /**
     * Snapshot state held outside the composition, so onChange from the browser recomposes the
     * guide skin and the browser alike.
     */
    private var settings by mutableStateOf(AppSettings())
    private var kept = false
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val store = PrefsLookStore(activity)

    /** The browser over the live guide of the previewed skin, as the app shows it. */
    private fun open() = activity.setContent {
        val player = remember { ExoPlayer.Builder(activity).build() }
        var looks by remember { mutableStateOf(store.all()) }
        Retro.palette = Looks.palette(settings.look)
        Box {
            // A skin without a guide gives null here and draws nothing behind the browser.
            Skins.byId(settings.skin).guide?.invoke(GuideSkinState(channels, channels[0], channels[0], 0, now, now,
                now - 600_000, settings, null, false, player) { null })
            SkinBrowser(settings, "chanl", looks, { settings = it }, { looks = it; store.save(it) }, { kept = true }, {})
        }
    }.also { StartApp.settle(500) }

    /**
     * Each code is a full press, followed by 300 ms of settling before the next.
     */
    private fun press(vararg codes: Int) = codes.forEach {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
        StartApp.settle(300)
    }

    private fun shown() = StartApp.texts(activity.window.decorView)

    @Test
    fun eachSkinPreviewsItsGuideAndOkKeepsIt() {
        open()
        val marks = mapOf("chanl-0.9" to "Show 1", "chanl-0.5" to "Channel",
            "directv-2009" to "All Channels", "directv-classic" to "List: Channels I Get")
        // Each Down is expected to preview the next skin in Skins.all order, so after the loop the
        // last skin, directv-classic, is the one OK keeps.
        Skins.all.drop(1).forEach { skin ->
            press(KeyEvent.KEYCODE_DPAD_DOWN)
            assertEquals(skin.id, settings.skin)
            // The message carries the texts on screen, so a failure shows what the guide drew
            // instead.
            assertTrue("${skin.id}: ${shown()}", shown().contains(marks[skin.id]))
        }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(kept)
        assertEquals("directv-classic", settings.skin)
    }

    @Test
    fun aSavedLookIsKeptAndUsed() {
        val down = KeyEvent.KEYCODE_DPAD_DOWN; val up = KeyEvent.KEYCODE_DPAD_UP
        val right = KeyEvent.KEYCODE_DPAD_RIGHT; val ok = KeyEvent.KEYCODE_DPAD_CENTER
        open()
        // editor on the chanl skin: main one step on, then down to the saved looks and save it
        press(right, right)
        val saved = settings.look
        assertEquals(Look(Looks.mains[2].id), saved)
        press(down, down, down, down, ok)
        // A fresh store over the activity shows the look was persisted, not only held in the
        // browser's list.
        assertEquals(listOf(saved), PrefsLookStore(activity).all())
        // another main, then the saved look picked and used
        press(up, up, up, up, right)
        assertEquals(Looks.mains[3].id, settings.look.main)
        press(down, down, down, down, ok, ok, down, ok)
        assertTrue(kept)
        assertEquals(saved, settings.look)
        // Retro.accent follows the palette that open() sets from the kept look.
        assertEquals(Looks.main(saved.main).palette.acc, Retro.accent)
    }
}
