/*
 * Runs the update prompt against the stub update server: a check finds version 30, UpdateGate
 * shows the offer, and key presses accept or snooze it, or, for a required release, find no way
 * out. Each test first resets the stub and Updater's shared offered and upToDate values, since
 * they outlive a test.
 */
package app.chanl.tv.update

import android.os.Looper
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import app.chanl.stubs.StubServer
import app.chanl.stubs.UpdateStub
import app.chanl.tv.checkUpdatesNow
import app.chanl.tv.data.Prefs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    @get:Rule val rule = createComposeRule()
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before fun offerNewer() {
        StubServer.start()
        UpdateStub.versionCode = 30; UpdateStub.minVersionCode = 0; UpdateStub.wrongSha = null
        Updater.offered = null
        Updater.upToDate = false
        // Robolectric reports false for canRequestPackageInstalls unless it is set; here it
        // reports true.
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
    }

    private fun prompt() {
        rule.setContent { UpdateGate() }
        rule.waitForIdle()
    }

    private fun ok() = rule.onRoot().performKeyInput { pressKey(Key.DirectionCenter) }

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun newerReleaseIsDownloadedAndHandedToTheInstaller() {
        runBlocking { checkUpdatesNow() }
        prompt()
        ok()
        waitFor("Confirm the update")
        val installer = ctx.packageManager.packageInstaller
        // single() also asserts that the download opened exactly one installer session.
        val id = installer.allSessions.single().sessionId
        // A failed session install falls back to Android's installer screen on the same APK.
        shadowOf(installer).setSessionFails(id)
        // Runs the queued main-looper work, so the failed session's result is handled before the
        // next started activity is read.
        shadowOf(Looper.getMainLooper()).idle()
        val view = shadowOf(ctx).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", view.type)
        assertEquals("content://app.chanl.tv.updates/updates/chanl-30.apk", view.data.toString())
    }

    @Test fun laterSnoozesTheStartCheck() {
        runBlocking { checkUpdatesNow() }
        prompt()
        // Right then OK picks the prompt's second choice, the snooze.
        rule.onRoot().performKeyInput { pressKey(Key.DirectionRight) }
        ok()
        rule.waitForIdle()
        assertNull(Updater.offered)
        // Offered stays null here because the start check honours the snooze for version 30.
        runBlocking { Updater.checkAtStart(ctx) }
        assertNull(Updater.offered)
    }

    @Test fun requiredReleaseIgnoresSnoozeAndCannotBeDismissed() {
        Prefs(ctx).snoozeUpdate(30)
        // A minimum of 30 makes the offered release required, which outranks the snooze set just
        // above.
        UpdateStub.minVersionCode = 30
        runBlocking { Updater.checkAtStart(ctx) }
        prompt()
        rule.onNodeWithText("no longer works", substring = true).assertExists()
        assertFalse(rule.onAllNodesWithText("Later").fetchSemanticsNodes().isNotEmpty())
    }

    @Test fun damagedDownloadFails() {
        UpdateStub.wrongSha = "0".repeat(64)
        runBlocking { checkUpdatesNow() }
        prompt()
        ok()
        waitFor("damaged")
        // A failed checksum stops before any installer session is opened.
        assertEquals(emptyList<Any>(), ctx.packageManager.packageInstaller.allSessions)
    }
}
