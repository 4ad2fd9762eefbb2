/*
 * Shows PreviewBox for a single channel whose current entry is the movie tt0000001, resolved
 * through the stub addons, and waits until the player has a media item. It then checks that
 * SharedPlayback.tuned records channel 9 and that the candidate at its index came from Stub A.
 */
package app.chanl.tv.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.Modifier
import androidx.media3.exoplayer.ExoPlayer
import app.chanl.stubs.AddonStub
import app.chanl.stubs.StubServer
import app.chanl.tv.data.AppSettings
import app.chanl.tv.data.GuideChannel
import app.chanl.tv.data.GuideEntry
import app.chanl.tv.streams.Addons
import app.chanl.tv.streams.Media
import app.chanl.tv.streams.StreamResolver
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.time.Instant
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GuidePreviewTest {
    @Test
    fun previewPlaysTheSelectedProgrammeFromAnAddon() {
        StubServer.start()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Media.init comes before playback so the player can reach the stub server.
        Media.init(activity)
        val resolver = StreamResolver(runBlocking { Addons.load(AddonStub.manifests().split(',')) }.addons)
        val now = System.currentTimeMillis()
        // Started a minute ago and ends in half an hour, so the entry is airing now.
        val movie = GuideEntry(
            Instant.ofEpochMilli(now - 60_000).toString(), Instant.ofEpochMilli(now + 1_800_000).toString(), "program",
            id = "tt0000001", type = "movie",
        )
        val player = ExoPlayer.Builder(activity).build()
        activity.setContent {
            PreviewBox(GuideChannel(9, "Movies", "guide", entries = listOf(movie)), now, resolver, AppSettings(), true, player, { null }, Modifier)
        }
        // Polls for up to 10 s of real time, running the main looper in 16 ms steps, until the
        // preview sets a media item.
        val end = System.currentTimeMillis() + 10_000
        while (player.currentMediaItem == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS); Thread.sleep(16)
        }
        assertEquals(9, SharedPlayback.tuned?.channel)
        assertEquals("Stub A", SharedPlayback.tuned?.candidates?.get(SharedPlayback.tuned!!.index)?.addonName)
        player.release()
    }
}
