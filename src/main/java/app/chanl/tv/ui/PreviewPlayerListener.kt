package app.chanl.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import app.chanl.tv.data.GuideChannel
import app.chanl.tv.data.airingAt
import app.chanl.tv.streams.ExternalSubtitle
import app.chanl.tv.streams.Stream
import app.chanl.tv.streams.StreamResolver
import kotlinx.coroutines.CoroutineScope

// Preview player events: first frame shows the video, errors retry or fail over.
internal class PreviewPlayerListener(
    private val showingVideo: MutableState<Boolean>,
    private val channel: GuideChannel,
    private val reconnect: LiveReconnect,
    private val player: ExoPlayer,
    private val status: MutableState<String>,
    private val candidates: MutableState<List<Stream>>,
    private val attempt: MutableIntState,
    private val resolver: StreamResolver?,
    private val scope: CoroutineScope,
    private val subtitleLanguage: String?,
    private val externalSubs: MutableState<List<ExternalSubtitle>>,
) : Player.Listener {
    override fun onRenderedFirstFrame() {
        // The video is flagged only once a frame is on screen, not when playback is prepared.
        showingVideo.value = true
    }

    /**
     * Branch order matters: live wins over break, and break wins over programme, for the same
     * channel.
     */
    override fun onPlayerError(error: PlaybackException) {
        when {
            // A dropped live stream reconnects until the retries run out.
            SharedPlayback.tunedLive?.channel == channel.number ->
                if (!reconnect.retry()) {
                    // Clearing tunedLive means a later error on this channel falls to the break or
                    // programme branch.
                    SharedPlayback.tunedLive = null
                    player.stop()
                    showingVideo.value = false
                    status.value = "Live stream unavailable"
                }
            // A broken break item is skipped; at the end the break stops.
            SharedPlayback.tunedBreak?.channel == channel.number -> {
                if (player.hasNextMediaItem()) {
                    player.seekToNextMediaItem()
                    player.prepare() // an errored player needs a new prepare
                } else {
                    // With no item left, the break is stopped and the bumper status shown.
                    player.stop()
                    SharedPlayback.tunedBreak = null
                    showingVideo.value = false
                    status.value = "Bumpers"
                }
            }
            // A programme marks the failed source and tries the next candidate.
            else ->
                channel
                    .airingAt(System.currentTimeMillis())
                    ?.let { sub ->
                        sub.entry?.let { airing ->
                            // The tuned stand-in for this airing, if any, is what actually failed.
                            val tunedPart = SharedPlayback.tuned?.standIn?.takeIf { it.start == airing.start }
                            val culprit = tunedPart ?: airing
                            // getOrNull gives null once attempt runs past the candidate list
                            // instead of throwing.
                            SharedPlayback.failed(culprit.id, candidates.value.getOrNull(attempt.intValue))
                            // The next candidate is tried, e.g. a failure on candidate 0 moves on
                            // to candidate 1.
                            playPreview(
                                channel,
                                player,
                                candidates,
                                resolver,
                                scope,
                                status,
                                subtitleLanguage,
                                attempt,
                                externalSubs,
                                attempt.intValue + 1,
                                culprit,
                                tunedPart,
                            )
                        }
                    }
        }
    }
}
