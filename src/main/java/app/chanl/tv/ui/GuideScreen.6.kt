package app.chanl.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import app.chanl.tv.data.AppSettings
import app.chanl.tv.data.GuideChannel
import app.chanl.tv.data.GuideEntry
import app.chanl.tv.data.airingAt
import app.chanl.tv.data.clipAt
import app.chanl.tv.data.nextAfter
import app.chanl.tv.streams.ExternalSubtitle
import app.chanl.tv.streams.Stream
import app.chanl.tv.streams.StreamResolver
import app.chanl.tv.streams.TrackLanguages
import app.chanl.tv.streams.standIn
import coil3.compose.AsyncImage
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Preview panel for the channel's current airing: reuses the shared player when it already
 * shows this airing, otherwise tunes a live feed, a clip break or resolved streams, and shows
 * a still and a status line until the video renders.
 */
@Composable
fun PreviewBox(
    channel: GuideChannel,
    nowMs: Long,
    resolver: StreamResolver?,
    settings: AppSettings,
    active: Boolean,
    player: ExoPlayer,
    liveUrl: suspend (String) -> String?,
    modifier: Modifier,
    skin: PreviewSkin? = null,
    /** Turns off the video slot's zoom while this preview is shown. */
    fit: Boolean = false,
) {
    val airing = airingAt(channel, nowMs)
    val entry = airing?.entry
    var rendered by remember { mutableStateOf(false) }
    var reconnect by remember { mutableStateOf("") }
    var streams by remember { mutableStateOf(listOf<Stream>()) }
    val scope = rememberCoroutineScope()
    var liveAttempt by remember { mutableIntStateOf(0) }
    var externalSubs by remember { mutableStateOf<List<ExternalSubtitle>>(emptyList()) }

    val preferredSubtitle = TrackLanguages.subtitleFor(channel)

    // Starts candidate [index] of the resolved streams; [standIn] is set when a cached
    // substitute airing is played instead of [entry].
    fun play(index: Int, entry: GuideEntry, standIn: GuideEntry? = null) {
        val stream = streams.getOrNull(index) ?: return
        liveAttempt = index
        SharedPlayback.tuned = Tuned(channel.number, (standIn ?: entry).start, streams, index)
        player.setMediaItem(StreamResolver.mediaItem(stream, preferredSubtitle, externalSubs))
        player.prepare()
        player.playWhenReady = true
    }

    DisposableEffect(player, channel.number) {
        val reconnector = LiveReconnect(player)
        val listener = object : Player.Listener {
            override fun onRenderedFirstFrame() {
                rendered = true
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_READY) {
                    // Reaching READY clears the status text and resets the reconnect state.
                    reconnect = ""
                    reconnector.reset()
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // Hides the video so the still and status line show again while reconnecting.
                rendered = false
                reconnector.onError()
            }
        }
        player.addListener(listener)
        // The listener is tied to this player and channel; switching either removes it and cancels
        // any pending reconnect.
        onDispose { player.removeListener(listener); reconnector.cancel() }
    }

    // Preview volume follows the sound setting.
    LaunchedEffect(settings.previewSound) {
        player.volume = if (settings.previewSound) 1f else 0f
    }
    // Audio and caption languages follow the shown channel.
    LaunchedEffect(player, channel.number, channel.audioLanguage, channel.subtitleLanguage) {
        TrackLanguages.apply(player, channel)
    }
    // Reruns when the airing, resolver, live-preview setting or active flag changes. The state
    // above is not keyed, so each run resets it explicitly.
    LaunchedEffect(channel.number, entry?.start, resolver, settings.livePreview, active) {
        // Applied again on every run, not only when the setting changes.
        player.volume = if (settings.previewSound) 1f else 0f
        // The shared player may already be showing this airing: keep it.
        val tuned = SharedPlayback.matches(player, channel.number, entry?.start)
        // Reuse happens only while live preview is on. Otherwise the run falls through and stops
        // the player.
        if (tuned != null && settings.livePreview) {
            streams = tuned.candidates
            liveAttempt = tuned.index
            reconnect = ""
            rendered = true
            player.playWhenReady = true
            return@LaunchedEffect
        }
        if (entry?.kind == "live" && SharedPlayback.liveMatches(player, channel.number, entry.feedId) &&
            settings.livePreview
        ) {
            reconnect = ""
            rendered = true
            player.playWhenReady = true
            return@LaunchedEffect
        }
        if (SharedPlayback.breakMatches(player, channel.number, entry?.start) != null && settings.livePreview) {
            reconnect = ""
            rendered = true
            player.playWhenReady = true
            return@LaunchedEffect
        }
        // Nothing could be reused, so stop the player and clear all three markers. A stale marker
        // would otherwise let a later run skip tuning.
        player.stop()
        player.clearMediaItems()
        SharedPlayback.tuned = null
        SharedPlayback.tunedBreak = null
        SharedPlayback.tunedLive = null
        rendered = false
        streams = emptyList()
        // An empty status means "go ahead and tune"; any other text blocks every branch below. The
        // order matters: filler without clips and live without a feed must be caught before their
        // general cases.
        reconnect = when {
            entry == null || entry.kind == "slate" -> "Off air"
            entry.kind == "filler" && entry.clips.isNullOrEmpty() ->
                "Bumpers · back at ${nextAfter(channel, nowMs)?.let { hm(it.startMs) } ?: "?"}"
            entry.kind == "filler" || entry.isYouTube -> if (!settings.livePreview) "Live preview is off" else ""
            entry.kind == "live" && entry.feedId == null -> "Not connected to a live source"
            entry.kind == "live" -> if (!settings.livePreview) "Live preview is off" else ""
            entry.id == null || entry.type == null -> "No preview for this program"
            !settings.livePreview -> "Live preview is off"
            active && resolver == null -> "Loading your plugins…"
            else -> ""
        }
        val feedId = entry?.feedId
        if (entry != null && entry.kind == "live" && feedId != null && reconnect.isEmpty() && active) {
            reconnect = "Tuning in…"
            // A thrown error and a null URL are both reported as unavailable.
            val url = runCatching { liveUrl(feedId) }.getOrNull()
            if (url == null) {
                reconnect = "Live channel unavailable"
                return@LaunchedEffect
            }
            player.setMediaItem(MediaItem.fromUri(url))
            player.prepare()
            player.playWhenReady = true
            // Set only after the item is prepared, so a later run for the same feed keeps it
            // instead of retuning.
            SharedPlayback.tunedLive = TunedLive(channel.number, feedId)
            reconnect = ""
            return@LaunchedEffect
        }
        val clips = entry?.clips
        if (entry != null && (entry.kind == "filler" || entry.isYouTube) &&
            !clips.isNullOrEmpty() && reconnect.isEmpty() && active
        ) {
            // Join the break at the clip and offset that is airing now.
            val (index, offsetMs) = clipAt(entry, System.currentTimeMillis() - entry.startMs)
                ?: return@LaunchedEffect
            reconnect = "Tuning in…"
            val played = playClips(
                player,
                clips,
                (index until clips.size).map { it to if (it == index) offsetMs else 0L },
            ) { stream ->
                SharedPlayback.tunedBreak = TunedBreak(channel.number, entry.start, stream.height)
                reconnect = ""
            }
            if (!played) {
                reconnect = if (entry.isYouTube) {
                    "YouTube won't play this video"
                } else {
                    "Bumpers · back at ${nextAfter(channel, nowMs)?.let { hm(it.startMs) } ?: "?"}"
                }
            }
            return@LaunchedEffect
        }
        if (reconnect.isNotEmpty() || !active || entry == null || entry.id == null || entry.type == null ||
            resolver == null
        ) return@LaunchedEffect
        reconnect = "Tuning in…"
        streams = SharedPlayback.withPick(
            entry.id,
            resolver.resolve(entry.type, entry.id, channel.audioLanguage, preferredSubtitle, entry.title).streams,
            entry.title,
        )
        // Must finish before play(), which reads externalSubs. It is capped at 2.5 s, and a
        // timeout or null gives an empty list, so playback is delayed by at most that.
        externalSubs = preferredSubtitle?.let { language ->
            withTimeoutOrNull(2500L) { resolver.externalSubtitles(entry, language, streams) }
        } ?: emptyList()
        if (streams.isNotEmpty()) {
            play(0, entry)
            return@LaunchedEffect
        }
        // Nothing resolved: fall back to a cached stand-in airing.
        val fallback = standIn(resolver, channel, entry, preferredSubtitle)
        if (fallback == null) {
            reconnect = "No cached stream"
            return@LaunchedEffect
        }
        val (standInEntry, resolution) = fallback
        streams = resolution.streams
        play(0, standInEntry, standInEntry)
    }

    // Episode still, only for programs and only when the setting allows it.
    val still = entry?.takeIf { settings.episodeStill && it.kind == "program" }?.image
    // The skinned frame returns early, so it shows no status text and leaves the zoom untouched.
    // With innerHeight 90.dp, ratio 16/9 and border 4.dp the frame is 98.dp tall and 168.dp wide.
    if (skin != null) {
        Box(
            modifier = modifier
                .height(skin.innerHeight + skin.border * 2)
                .width(skin.innerHeight * skin.ratio + skin.border * 2)
                .background(skin.frame)
                .padding(skin.border)
                .videoWindow(rendered, skin.idle),
            contentAlignment = Alignment.TopStart,
        ) {
            if (still != null && !rendered) {
                AsyncImage(
                    model = still,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
        return
    }
    // Keyed on fit, so zoom is turned off only while fit is true.
    DisposableEffect(fit) {
        VideoSlot.zoom = !fit
        onDispose { }
    }
    Box(
        modifier = modifier
            .background(Retro.ink)
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .videoWindow(rendered, SolidColor(Retro.ink))
        ) {
        if (still != null && !rendered) {
            AsyncImage(
                model = still,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
            // Darkens the bottom of the still so the status row stays readable.
            Box(
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(70.dp)
                    .background(Brush.verticalGradient(
                        listOf(Retro.ink.copy(alpha = 0f), Retro.ink.copy(alpha = 0.85f))))
            )
        }
        if (!rendered) {
            if (still != null) {
                Row(
                    modifier = Modifier.align(Alignment.BottomStart).padding(start = 12.dp, bottom = 17.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    Box(modifier = Modifier.size(6.dp).background(Retro.accent))
                    // With an empty status, "tuning in…" is shown until the first frame renders.
                    BasicText(
                        (if (reconnect.isNotEmpty()) reconnect else "Tuning in…").lowercase(),
                        style = text(10.5.sp, Retro.white, FontWeight.SemiBold),
                    )
                    entry?.episodeCode?.let {
                        BasicText(it, style = text(10.5.sp, Retro.muted))
                    }
                }
            } else {
                BasicText(
                    (if (reconnect.isNotEmpty()) reconnect else "Preview starts in a moment").lowercase(),
                    style = text(10.5.sp, Retro.muted),
                    modifier = Modifier.align(Alignment.Center),
                )
            }
        }

        }
    }
}
