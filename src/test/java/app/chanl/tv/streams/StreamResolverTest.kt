/*
 * Exercises StreamResolver against two stub addons, a and b, served by StubServer. It covers
 * resolving a programme to a playable stream with subtitles, the grace period a slow addon gets,
 * remembered picks, per-addon failures and timeouts, and the ranking rules. Each test loads the
 * addons fresh from their manifests. Because the stub objects live across tests, setUp first
 * resets their files, delay and status.
 */
package app.chanl.tv.streams

import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import app.chanl.stubs.AddonStub
import app.chanl.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StreamResolverTest {
    /**
     * Getters, so each access reads the current stub object from the map.
     */
    private val a get() = AddonStub.addons.getValue("a")
    private val b get() = AddonStub.addons.getValue("b")
    private fun load() = runBlocking { Addons.load(AddonStub.manifests().split(',')) }.addons

    @Before fun setUp() {
        StubServer.start()
        // Clears files and resets delay and status, so one test's changes to the shared stubs
        // never reach the next.
        for (x in listOf(a, b)) { x.files.clear(); x.delayMs = 0; x.status = 200 }
    }

    @Test fun programmeResolvesThroughAnAddonToAPlayableStreamWithSubtitles() {
        val resolver = StreamResolver(load())
        val stream = runBlocking { resolver.resolve("movie", "tt0000001", subtitles = "en") }.streams.first()
        assertEquals("Stub A", stream.addonName)
        val subs = runBlocking { resolver.subtitles("movie", "tt0000001", "en", stream).await() }
        assertEquals(listOf("en", "en"), subs.map { it.language })
        // Media.init comes before Media.live is used as the player's data source, so the player
        // fetches the stream from the stub server.
        Media.init(RuntimeEnvironment.getApplication())
        val player = ExoPlayer.Builder(RuntimeEnvironment.getApplication())
            .setMediaSourceFactory(DefaultMediaSourceFactory(Media.live)).build()
        player.setMediaItem(StreamResolver.mediaItem(stream, "en", subs))
        player.prepare()
        // until runs the main looper, which is where ExoPlayer posts its state changes; otherwise
        // READY would never arrive.
        until { player.playbackState == Player.STATE_READY }
        assertEquals(1_800_000L, player.duration)
        // A text track shows that the subtitles passed to mediaItem were attached.
        assertTrue(player.currentTracks.groups.any { it.type == C.TRACK_TYPE_TEXT })
        player.release()
    }

    @Test fun aBetterRankedSlowPluginGetsOnlyTheGrace() {
        // A answers only after 1.5 s. With a 200 ms grace, resolve must return before that, so its
        // first stream comes from B.
        a.delayMs = 1_500
        b.files["tt0000002"] = listOf(1800, 900)
        val resolver = StreamResolver(load(), graceMs = 200)
        val started = System.currentTimeMillis()
        val early = runBlocking { resolver.resolve("movie", "tt0000002") }
        assertTrue(System.currentTimeMillis() - started < 1_500)
        // B's smaller file first; then everyone's, where A's file outranks B's same file.
        assertEquals(listOf("Stub B" to 900 * 8000L + 44), early.streams.map { it.addonName to it.sizeBytes }.take(1))
        // resolveAll waits for every addon, so A's answer is included and ranks first.
        val all = runBlocking { resolver.resolveAll("movie", "tt0000002") }
        assertEquals(listOf("Stub A", "Stub B"), all.streams.map { it.addonName })
    }

    @Test fun thePickedReleasesPluginIsWaitedFor() {
        // One Picks is shared by the three resolvers below, so a pick made after the first answer
        // is seen by the later ones.
        val picks = Picks()
        val first = runBlocking { StreamResolver(load(), picks = picks).resolve("movie", "tt0000003") }.streams
        b.files["tt0000003"] = listOf(1800, 600)
        picks.pick("tt0000003", first.first())
        a.delayMs = 800
        // B now offers the title too, A is slowed to 800 ms and the grace is 0, yet A must still
        // come first because the picked stream's addon is waited for.
        val again = runBlocking { StreamResolver(load(), graceMs = 0, picks = picks).resolve("movie", "tt0000003") }
        assertEquals("Stub A", again.streams.first().addonName)
        // A plugin that no longer offers it makes the pick forgotten.
        a.files["tt0000003"] = emptyList()
        // A's empty answer for the picked title clears the pick, so waitFor then returns null.
        runBlocking { StreamResolver(load(), picks = picks).resolveAll("movie", "tt0000003") }
        assertEquals(null, picks.waitFor("tt0000003"))
    }

    @Test fun failingPluginsAreReportedAndTheRestStillAnswer() {
        // A third manifest URL with no addon behind it is reported as plugin #3 with its HTTP
        // status, while the first two still load.
        val loaded = runBlocking { Addons.load(AddonStub.manifests().split(',') + "${StubServer.url}/addon/none/manifest.json") }
        assertEquals(listOf("plugin #3: HTTP 404"), loaded.failures)
        b.status = 500
        // With B answering 500, the error names the addon and the status, and A's streams still
        // come back.
        val r = runBlocking { StreamResolver(loaded.addons, timeoutMs = 300).resolveAll("movie", "tt0000004") }
        assertEquals(listOf("Stub A"), r.streams.map { it.addonName })
        assertEquals(listOf("Stub B: HTTP 500"), r.errors)
        a.delayMs = 1_000
        // A now takes 1 s against a 300 ms timeout and B still fails, so there are no streams and
        // one error per addon.
        val slow = runBlocking { StreamResolver(loaded.addons, timeoutMs = 300).resolve("movie", "tt0000005") }
        assertTrue(slow.streams.isEmpty() && slow.errors.size == 2)
    }

    @Test fun rankingDropsTheUnusableAndPrefersCachedSingleEpisodes() {
        // Builds a 1080p stream named after its addon; only the cached flag, the multi-episode
        // flag, the url and the size vary.
        fun s(name: String, cached: Boolean?, multi: Boolean = false, url: String? = "http://h/$name", size: Long? = null) =
            Stream(name, 0, url, null, null, 1080, cached, size, null, false, multi, name, emptyMap())
        // 'big' at 3,000,000,000 bytes is over the 2 GB limit and 'none' has no URL, so both are
        // dropped. Of the rest, the cached single-episode 'good' comes first, then 'multi', then
        // 'unknown', whose cache state is null.
        val ranked = rankStreams(
            listOf(s("multi", true, multi = true), s("unknown", null), s("big", true, size = 3_000_000_000), s("none", true, url = null), s("good", true)),
            StreamPrefs(cachedOnly = false, maxSizeGb = 2.0),
        )
        assertEquals(listOf("good", "multi", "unknown"), ranked.map { it.addonName })
    }

    /**
     * Polls for up to 10 s of real time, running the main looper in 10 ms steps, then asserts the
     * condition so that a timeout fails the test.
     */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        assertTrue(cond())
    }
}
