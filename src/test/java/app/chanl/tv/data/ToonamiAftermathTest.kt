/*
 * Runs a single live Toonami Aftermath entry through fill and then enrich, as the guide load does,
 * and compares the result with the Toonami stub's own schedule. Times are aligned to half-hour
 * slots, so entry i of the result lines up with stub slot number t0 / slot - 2 + i. A third test
 * turns the stub's details lookup off and checks that details already found are kept.
 */
package app.chanl.tv.data

import androidx.compose.runtime.mutableStateOf
import app.chanl.stubs.StubServer
import app.chanl.stubs.ToonamiStub
import app.chanl.tv.linkedSession
import app.chanl.tv.liveUrlResolver
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ToonamiAftermathTest {
    /**
     * Half an hour in ms; t0 rounds the current time down to a slot start, e.g. 10:47 becomes
     * 10:30.
     */
    private val slot = 1_800_000L
    private val t0 = System.currentTimeMillis() / slot * slot
    private val est = ToonamiStub.schedules.getValue("Toonami Aftermath EST")

    @Before fun stub() { StubServer.start() }

    /** One live entry of [feed] from [from] to [to], filled and enriched as the guide load does. */
    private fun guide(feed: String, from: Long, to: Long): List<GuideEntry> {
        val ch = GuideChannel(2, "TA", "live", entries = listOf(GuideEntry(
            Instant.ofEpochMilli(from).toString(), Instant.ofEpochMilli(to).toString(), "live", "Toonami Aftermath", feedId = feed)))
        val live = liveUrlResolver(mutableMapOf(), SessionStore(RuntimeEnvironment.getApplication()), mutableStateOf(linkedSession()))
        return runBlocking { ToonamiAftermath.enrich(ToonamiAftermath.fill(listOf(ch), live)) }.single().entries
    }

    @Test
    fun liveFeedSplitIntoShowsWithDetails() {
        // Runs from two slots before the current one to two after it, so the live feed splits into
        // four half-hour shows.
        val entries = guide("ta-est", t0 - 2 * slot, t0 + 2 * slot)
        assertEquals(4, entries.size)
        entries.forEachIndexed { i, e ->
            val (show, ep) = ToonamiStub.slot(est, t0 / slot - 2 + i)
            assertEquals(show.name, e.show)
            assertEquals("Chapter $ep", e.title)
            assertEquals("${show.name}, chapter $ep.", e.overview)
        }
    }

    @Test
    fun pstRunsThreeHoursBehind() {
        // Three hours is six half-hour slots, so the PST feed at t0 shows what EST showed six
        // slots earlier.
        val (show, ep) = ToonamiStub.slot(est, t0 / slot - 6)
        val e = guide("ta-pst", t0, t0 + slot).single()
        assertEquals(show.name, e.show)
        assertEquals("Chapter $ep", e.title)
    }

    @Test
    fun failedLookupKeepsEarlierDetails() {
        // The first call, with the stub up, fills in the details; the second runs with the lookup
        // down and must still carry an overview.
        guide("ta-est", t0, t0 + slot)
        ToonamiStub.cinemetaDown = true
        try {
            assertNotNull(guide("ta-est", t0, t0 + slot).single().overview)
        } finally {
            // The flag lives on the shared stub, so it is reset in finally even when the assertion
            // fails.
            ToonamiStub.cinemetaDown = false
        }
    }
}
