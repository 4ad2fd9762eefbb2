/*
 * Plays a filler airing's clips through playClips against the YouTube stub and checks how a
 * refused clip is handled. The refused clip is reported through YouTube.onRefused, counts as
 * refused, and is left out of the player's items, while the other clip plays. The test then checks
 * that lookups are cached per id and that an id in YouTube.refused which resolves again is cleared
 * through onCleared.
 */
package app.chanl.tv.streams

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import app.chanl.stubs.StubServer
import app.chanl.stubs.YouTubeStub
import app.chanl.tv.data.Clip
import app.chanl.tv.ui.playClips
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class YouTubeTest {
    @Test fun aFillerAiringPlaysItsClipsAndSkipsTheRefusedOne() {
        StubServer.start()
        // Media.init comes before any playback so the player can fetch from the stub.
        Media.init(RuntimeEnvironment.getApplication())
        YouTubeStub.refused["refusedAaaa"] = "age restricted"
        YouTubeStub.lengths["playsAaaaaa"] = 90
        val reported = ArrayList<Pair<String, YouTube.Refusal>>()
        YouTube.onRefused = { id, r -> reported += id to r }
        val player = ExoPlayer.Builder(RuntimeEnvironment.getApplication()).build()
        val clips = listOf(Clip("refusedAaaa", 20.0), Clip("playsAaaaaa", 30.0, 10.0))
        // Returns true because at least one clip started, even though the first clip was refused.
        val started = runBlocking { playClips(player, clips, listOf(0 to 0L, 1 to 0L)) {} }
        assertTrue(started)
        assertEquals(listOf("refusedAaaa" to YouTube.Refusal("age restricted", "refusedAaaa: age restricted")), reported)
        assertTrue(YouTube.refusedNow("refusedAaaa"))
        // Only the clip that plays was added to the player.
        assertEquals(1, player.mediaItemCount)
        val end = System.currentTimeMillis() + 10_000
        while (player.playbackState != Player.STATE_READY && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        // The stub video lasts 90 s, but the ready player reports 30,000 ms, so the item is cut to
        // the clip's 30 s.
        assertEquals(Player.STATE_READY to 30_000L, player.playbackState to player.duration)
        player.release()
        // Cached per id; a refused id that plays again is cleared.
        assertSame(YouTube.lookup("playsAaaaaa"), YouTube.lookup("playsAaaaaa"))
        YouTube.refused += "playsBbbbbb"
        var cleared: String? = null
        YouTube.onCleared = { cleared = it }
        // The id is marked refused first; when its lookup succeeds, it reports a duration and
        // fires onCleared with that id.
        assertEquals(600L, runBlocking { YouTube.lookup("playsBbbbbb").await() }?.durationS)
        assertEquals("playsBbbbbb", cleared)
        assertNull(runBlocking { YouTube.lookup("refusedAaaa").await() })
    }
}
