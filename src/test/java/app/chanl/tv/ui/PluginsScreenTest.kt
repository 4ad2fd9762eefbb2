/*
 * Tests the plugin list: importing this TV's dev addons into an account, changing them on screen,
 * and the messages shown on failure. link pairs a new account through the backend stub, and
 * devList loads stub addons a and b. show sets PluginsScreen on a plain activity and waits until
 * Stub B is listed and a view has focus. plugins reads the account's list back from the backend,
 * so the tests check the saved order and enabled flags, not only the screen.
 */
package app.chanl.tv.ui

import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import app.chanl.stubs.AddonStub
import app.chanl.stubs.BackendStub
import app.chanl.stubs.StubServer
import app.chanl.tv.MainActivity
import app.chanl.tv.StartApp
import app.chanl.tv.data.Backend
import app.chanl.tv.data.ClaimResult
import app.chanl.tv.data.Session
import app.chanl.tv.data.SessionStore
import app.chanl.tv.streams.Addons
import app.chanl.tv.streams.LoadedAddons
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class PluginsScreenTest {
    @Before fun stub() { StubServer.start() }

    /** A new account for each test, this TV linked to it through the backend stub. */
    private val email = "${UUID.randomUUID()}@example.com"

    /**
     * Starts pairing as a TV and approves the code for this test's email at the stub, as the web
     * page would. It then claims with the poll token; the cast fails the test if the claim is not
     * Linked.
     */
    private fun link(): Session = runBlocking {
        val p = Backend.startPairing("tv")
        BackendStub.approve(p.code, email)
        (Backend.claim(p.pollToken) as ClaimResult.Linked).session
    }

    /** This TV's dev list: the stub's addons a and b. */
    private fun devList() = runBlocking { Addons.load(listOf("a", "b").map { "${StubServer.url}/addon/$it/manifest.json" }) }

    /** This TV's dev list loaded, imported to a new account, and the account's list on screen. */
    private fun imported(): Pair<Session, ComponentActivity> {
        val s = link()
        val tv = devList()
        // One plugin is imported per dev addon, so the message counts 2.
        assertEquals("Imported 2 to your account.", runBlocking { importPlugins(s, tv.addons) })
        return s to show(s, tv)
    }

    /**
     * Settles 300 ms, then waits for Stub B's text and a focused view, so the following key
     * presses have somewhere to land.
     */
    private fun show(s: Session, tv: LoadedAddons) = Robolectric.buildActivity(ComponentActivity::class.java).setup().get().also {
        it.setContent { PluginsScreen(0L, s, tv, true, null, null, {}, {}, { s }) }
        StartApp.settle(300)
        waitFor { "Stub B" in StartApp.texts(it.window.decorView) && it.window.decorView.findFocus() != null }
    }

    private fun plugins(s: Session) = runBlocking { Backend.myPlugins(s) }.map { it.manifest.name to it.enabled }

    /**
     * Tries up to 100 times with 100 ms of settling between tries, about 10 s, then fails with
     * "timed out".
     */
    private fun waitFor(f: () -> Boolean) {
        repeat(100) { if (f()) return; StartApp.settle(100) }
        error("timed out")
    }

    @Test
    fun importedInTheAppThenTurnedOffAndMovedDown() {
        val s = link()
        // The session is saved before MainActivity starts, and 3 s of settling lets it start up.
        SessionStore(RuntimeEnvironment.getApplication()).save(s)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        StartApp.settle(3000, activity.window.decorView)
        // Menu, down to Plugins, OK; down past both plugins to Import, OK
        listOf(KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER,
        ).forEach { press(activity, it) }
        // Waits for the account's list to show after Import.
        waitFor { "From your account" in StartApp.texts(activity.window.decorView) }
        // Into the list, OK on Stub A, OK on "Turn off"
        listOf(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER).forEach { press(activity, it) }
        // Checked at the backend: A is off but still first.
        waitFor { plugins(s) == listOf("Stub A" to false, "Stub B" to true) }
        // OK on Stub A again, down to "Move down", OK
        listOf(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER).forEach { press(activity, it) }
        // Moving A down swaps the order saved on the account.
        waitFor { plugins(s) == listOf("Stub B" to true, "Stub A" to false) }
    }

    @Test
    fun aFailedSaveChangesNothingAndSaysSo() {
        val (s, activity) = imported()
        // The session is unlinked, so the next change cannot be saved and the screen must say so.
        runBlocking { Backend.unlink(s) }
        listOf(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER).forEach { press(activity, it) }
        waitFor { "Couldn't save. Check the connection and try again." in StartApp.texts(activity.window.decorView) }
        // A new link for the same email reads the account again, which must still hold both
        // plugins, on and in the imported order.
        val again = link()
        assertEquals(listOf("Stub A" to true, "Stub B" to true), plugins(again))
    }

    @Test
    fun aFailedImportNamesThePlugin() {
        val tv = devList()
        // Stub A fails with 500, so the import message names it with its status. The status is
        // restored in finally because the stub is shared.
        AddonStub.addons.getValue("a").status = 500
        try {
            assertEquals("Couldn't import Stub A: HTTP 500. Try again.", runBlocking { importPlugins(link(), tv.addons) })
        } finally {
            AddonStub.addons.getValue("a").status = 200
        }
    }
}
