package app.chanl.tv

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import app.chanl.stubs.BackendStub
import app.chanl.stubs.StubServer
import app.chanl.tv.data.Backend
import app.chanl.tv.data.ClaimResult
import app.chanl.tv.data.GuideCache
import app.chanl.tv.data.Session
import app.chanl.tv.data.SessionStore
import app.chanl.tv.data.airingAt
import app.chanl.tv.streams.YouTube
import app.chanl.tv.ui.PairScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A TV linked through the backend stub, as PairScreen does it. */
fun linkedSession(): Session = runBlocking {
    val p = Backend.startPairing("test")
    BackendStub.approve(p.code)
    (Backend.claim(p.pollToken) as ClaimResult.Linked).session
}

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private var linked: Session? = null

    @Before fun stub() { StubServer.start() }

    /** Shows PairScreen; returns the activity. */
    private fun pairScreen() = Robolectric.buildActivity(ComponentActivity::class.java).setup().get().also {
        it.setContent { PairScreen(System.currentTimeMillis(), onLinked = { s -> linked = s }, onCancel = {}) }
    }

    /** The pairing code on screen ("ABC 123"), once it is not [old]. */
    private fun shownCode(activity: ComponentActivity, old: String? = null): String = waitFor({ StartApp.texts(activity.window.decorView) }) {
        StartApp.texts(activity.window.decorView).firstOrNull { it.matches(Regex("[A-Z2-9]{3} [A-Z2-9]{3}")) && it != old }
    }

    private fun <T> waitFor(shown: () -> Any = {}, f: () -> T?): T {
        repeat(300) { f()?.let { return it }; StartApp.settle(100) }
        error("timed out: ${shown()}")
    }

    @Test
    fun pairingThroughToTheDownloadedGuide() {
        val activity = pairScreen()
        BackendStub.approve(shownCode(activity))
        val store = SessionStore(context)
        store.save(waitFor { linked })
        val state = mutableStateOf(store.load())
        val guide = runBlocking { Backend.myGuide(freshSession(store, state)!!) }
        runBlocking { GuideCache.save(context, guide) }
        val cached = runBlocking { GuideCache.load(context) }!!
        assertEquals(listOf("Stub Live", "Toonami Aftermath", "Toonami Aftermath West", "Stub Movies"), cached.map { it.name })
        assertNotNull(cached.last().airingAt(System.currentTimeMillis()))
    }

    @Test
    fun expiredCodeGivesANewCode() {
        BackendStub.codeSeconds = 2
        val activity = pairScreen()
        val first = shownCode(activity)
        BackendStub.codeSeconds = 600
        assertNotEquals(first, shownCode(activity, old = first))
    }

    @Test
    fun refusedRefreshForgetsTheSession() {
        val s = linkedSession()
        runBlocking { unlinkSession(s) }
        val store = SessionStore(context).apply { save(s.copy(expiresAt = 0)) }
        val state = mutableStateOf(store.load())
        assertNull(runBlocking { freshSession(store, state) })
        assertNull(store.load())
        assertNull(state.value)
    }

    @Test
    fun failedReportUndoesTheMark() {
        val s = linkedSession()
        val state = mutableStateOf<Session?>(s)
        val refused = mutableSetOf("refusedOne1", "refusedTwo2")
        val why = YouTube.Refusal("blocked", "test")
        runBlocking { reportRefusalOnFreshSession(refused, "refusedOne1", SessionStore(context), state, why) }
        state.value = s.copy(accessToken = "revoked")
        runBlocking { reportRefusalOnFreshSession(refused, "refusedTwo2", SessionStore(context), state, why) }
        assertEquals(setOf("refusedOne1"), refused)
        assertEquals(setOf("refusedOne1"), runBlocking { Backend.refusedVideos(s) })
    }
}
