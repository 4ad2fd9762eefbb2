/*
 * Plays guide channels on the Watch screen against the stub addon and media server. It checks
 * tuning, channel keys, reported lengths, bumper breaks, stream failover, live reconnection and
 * subtitle choice. watch() loads the addons the stub lists, builds a StreamResolver and composes
 * AppVideo with Watch; each test then polls with until() on the SharedPlayback fields or on the
 * player. The @Before reset must run first, because SharedPlayback and AddonStub are process-wide
 * objects that keep their values between tests.
 */
package app.chanl.tv.ui

import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import app.chanl.stubs.AddonStub
import app.chanl.stubs.StubServer
import app.chanl.tv.StartApp
import app.chanl.tv.data.AppSettings
import app.chanl.tv.data.Clip
import app.chanl.tv.data.GuideChannel
import app.chanl.tv.data.GuideEntry
import app.chanl.tv.streams.Addons
import app.chanl.tv.streams.StreamResolver
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class WatchTest {
    private val now = System.currentTimeMillis()
    private lateinit var base: String
    private lateinit var screen: ActivityController<ComponentActivity>
    /**
     * A getter, so it follows the controller each watch() call makes.
     */
    private val activity get() = screen.get()
    private lateinit var player: ExoPlayer
    /**
     * The last onLength report, as content id to milliseconds; null until Watch reports one.
     */
    private var length: Pair<String, Long>? = null
    private var shown = 0
    private var back = false

    @Before
    fun stub() {
        base = StubServer.start()
        // These three hold what the previous test tuned; left set, an until() on them could pass
        // before this test tunes anything.
        SharedPlayback.tuned = null
        SharedPlayback.tunedBreak = null
        SharedPlayback.tunedLive = null
        // An addon key the stub doesn't hold answers 404, which droppedLiveStreamReconnects relies
        // on to start with a failing feed.
        AddonStub.addons.remove("late")
    }

    // The screen goes and the main looper is drained, so the next test's frames run.
    @After
    fun close() {
        screen.pause().stop().destroy()
        StartApp.settle(1_000)
    }

    private fun at(ms: Long) = Instant.ofEpochMilli(ms).toString()
    private fun show(id: String, from: Long, to: Long) =
        GuideEntry(at(from), at(to), "program", id = id, type = "series", title = "Show")
    /**
     * The single live entry runs from a minute ago for an hour, and its feed id reaches the played
     * URL through liveUrl.
     */
    private fun live(n: Int) = GuideChannel(n, "Live $n", "live",
        entries = listOf(GuideEntry(at(now - 60_000), at(now + 3_600_000), "live", feedId = "feed$n")))

    private fun watch(
        channels: List<GuideChannel>,
        fetch: suspend (String, Long) -> String = Addons::get,
        liveUrl: suspend (String) -> String? = { "$base/addon/a/media/$it/0/600.wav" },
    ) {
        // Manifest URLs come sorted by addon key.
        val addons = runBlocking { Addons.load(AddonStub.manifests().split(',')) }.addons
        val resolver = StreamResolver(addons, fetch = fetch)
        screen = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity.setContent {
            player = rememberChanlPlayer()
            // A clock that moves every 500 ms, so Watch sees time pass while the test waits.
            var nowMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
            LaunchedEffect(Unit) { while (true) { delay(500); nowMs = System.currentTimeMillis() } }
            AppVideo(player, fill = true)
            Watch(channels, channels[0].number, nowMs, player, resolver, AppSettings(), liveUrl,
                onLength = { id, ms -> length = id to ms }, onBack = { back = true }, onChannel = { shown = it })
        }
    }

    private fun until(ms: Long = 40_000, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        // Polls in steps of 100 ms of settled main looper; the final assertTrue turns a timeout
        // into a failure.
        while (!ok() && System.currentTimeMillis() < end) StartApp.settle(100)
        assertTrue(ok())
    }

    @Test
    fun programmeJoinedInProgressReportsItsLength() {
        AddonStub.addons.getValue("a").files["tt100:1:1"] = listOf(1500)
        watch(listOf(GuideChannel(5, "Shows", "tv", entries = listOf(show("tt100:1:1", now - 60_000, now + 1_440_000)))))
        until { length != null }
        assertEquals("tt100:1:1", length!!.first)
        // Truncated to whole seconds, so for example 1_500_437 ms compares as 1_500_000.
        assertEquals(1_500_000L, length!!.second / 1000 * 1000)
    }

    @Test
    fun channelUpDownAndBack() {
        watch(listOf(live(1), live(2)))
        until { SharedPlayback.tunedLive?.channel == 1 }
        press(activity, KeyEvent.KEYCODE_CHANNEL_UP)
        until { SharedPlayback.tunedLive?.channel == 2 }
        assertEquals(2, shown)
        assertTrue(player.currentMediaItem!!.localConfiguration!!.uri.toString().contains("feed2"))
        press(activity, KeyEvent.KEYCODE_CHANNEL_DOWN)
        until { SharedPlayback.tunedLive?.channel == 1 }
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(back)
    }

    @Test
    fun episodeEndingEarlyIsFilledWithBumpers() {
        AddonStub.addons.getValue("a").files["tt200:1:1"] = listOf(3)
        // The 3-second episode ends long before its slot closes at fillerStart, ten minutes on.
        // The filler entry is 50 s long, the two clips' 20 + 30.
        val fillerStart = now + 600_000
        val clips = listOf(Clip("bump1", 20.0), Clip("bump2", 30.0))
        watch(listOf(GuideChannel(7, "Breaks", "tv", entries = listOf(
            show("tt200:1:1", now - 1_000, fillerStart),
            GuideEntry(at(fillerStart), at(fillerStart + 50_000), "filler", clips = clips),
            show("tt201:1:1", fillerStart + 50_000, fillerStart + 1_800_000),
        ))))
        until { SharedPlayback.tunedBreak != null }
        // Reached within until()'s 40 s, although the guide puts the filler ten minutes ahead.
        assertEquals(at(fillerStart), SharedPlayback.tunedBreak!!.entryStart)
        assertTrue(player.currentMediaItem!!.mediaId.startsWith("bump"))
    }

    @Test
    fun failingStreamFailsOverToTheNext() {
        // Two files; the first (the smaller, ranked first) answers 404, so the player moves on.
        AddonStub.addons.getValue("a").files["tt300:1:1"] = listOf(1700, 1800)
        watch(listOf(GuideChannel(8, "Shows", "tv", entries = listOf(show("tt300:1:1", now - 60_000, now + 600_000)))),
            fetch = { u, t -> Addons.get(u, t).replaceFirst("/media/", "/gone/") })
        until { SharedPlayback.tuned?.index == 1 }
        assertTrue(player.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("/1/1800.wav"))
    }

    @Test
    fun droppedLiveStreamReconnects() {
        // Addon late was removed in stub(), so this feed first fails.
        watch(listOf(live(3)), liveUrl = { "$base/addon/late/media/$it/0/600.wav" })
        until { player.playerError != null }
        // Registering it makes the same URL serve a tone, so the player must retry on its own to
        // clear the error.
        AddonStub.addons["late"] = AddonStub.Addon("Late")
        until { player.playerError == null && player.playbackState != Player.STATE_IDLE }
        assertEquals(3, SharedPlayback.tunedLive?.channel)
    }

    @Test
    fun subtitlePickedAfterSubtitlesOff() {
        AddonStub.addons.getValue("a").files["tt400:1:1"] = listOf(1500)
        watch(listOf(GuideChannel(9, "Shows", "tv", subtitleLanguage = "en",
            entries = listOf(show("tt400:1:1", now - 60_000, now + 1_440_000)))))
        until { player.currentTracks.groups.any { it.type == C.TRACK_TYPE_TEXT } }
        // Text tracks are turned off first, so the pick below must also turn them back on, as the
        // last assert checks.
        player.subtitlesOff()
        // What the panel's subtitle row does with the track it lists.
        player.pickTrack(trackOptions(player.currentTracks, C.TRACK_TYPE_TEXT).first(), C.TRACK_TYPE_TEXT)
        until { player.currentTracks.groups.any { it.type == C.TRACK_TYPE_TEXT && it.isSelected } }
        assertTrue(C.TRACK_TYPE_TEXT !in player.trackSelectionParameters.disabledTrackTypes)
    }
}
