/*
 * Turns ExoPlayer events into updates of shared Compose state and into decisions about which
 * source to play. A timeline of the playback mode in playbackState (Bumpers, Playing, Live) picks
 * the branch each callback takes. The tune object carries startup timestamps and a was-ready flag
 * across calls, so stalls and first-frame times are measured against earlier events. When a file
 * falls far behind its programme or fails, control moves to startAt with the next candidate index.
 * Network errors go to rejoinNow, live errors go to the reconnect helper and bumper errors go to
 * skipBumper.
 */
package app.chanl.tv.ui

import android.util.Log

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

import app.chanl.tv.data.GuideChannel
import app.chanl.tv.data.GuideEntry
import app.chanl.tv.data.airingAt
import app.chanl.tv.streams.ExternalSubtitle
import app.chanl.tv.streams.MissLog
import app.chanl.tv.streams.Stream
import app.chanl.tv.streams.StreamResolver

import kotlinx.coroutines.CoroutineScope

/** Player events for the screen: startup and stall logs, bumper timing,
 *  catch-up to the programme, and source fallback on errors. */
class PlaybackListener internal constructor(
    private val tracksState: MutableState<Tracks>,
    private val watch: DeadAirWatch,
    private val exo: ExoPlayer,
    private val clipDue: Map<String, List<Long>>,
    private val playbackState: MutableState<Playback>,
    private val behindMs: MutableLongState,
    private val driftMs: MutableLongState,
    private val tune: TuneState,
    private val startupState: MutableState<String>,
    private val onLength: (String, Long) -> Unit,
    private val stallsState: MutableIntState,
    private val loadedEntryState: MutableState<GuideEntry?>,
    private val candidatesState: MutableState<List<Stream>>,
    private val attemptState: MutableIntState,
    private val channel: GuideChannel,
    private val resolver: StreamResolver,
    private val scope: CoroutineScope,
    private val standInState: MutableState<GuideEntry?>,
    private val standInAskState: MutableState<StandInAsk?>,
    private val subtitleLanguage: String,
    private val programEndedState: MutableState<Boolean>,
    private val externalSubsState: MutableState<List<ExternalSubtitle>>,
    private val overranMsState: MutableLongState,
    private val finishedLateState: MutableState<String?>,
    private val slackAskState: MutableState<SlackAsk?>,
    private val reconnect: LiveReconnect,
    private val rejoin: Rejoin,
    private val retuneState: MutableIntState,
) : Player.Listener {
    override fun onTracksChanged(t: Tracks) { tracksState.value = t }
    override fun onMediaItemTransition(item: MediaItem?, reason: Int) {
        // On each transition during bumpers, the watch is told whether the player is already
        // ready.
        if (playbackState.value is Playback.Bumpers) watch.source(exo.playbackState == Player.STATE_READY)
        // A bumper clip that starts a little late skips that much of its
        // start, so it ends on schedule.
        if (playbackState.value is Playback.Bumpers && reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) {
            val now = playheadNow(behindMs, driftMs)
            // Of the clip's scheduled start times, the one nearest the playhead is taken; with due
            // times [10_000, 70_000] and now at 12_500, start is 10_000 and deltaMs is 2_500.
            val start = item?.mediaId?.let { clipDue[it]?.minByOrNull { due -> kotlin.math.abs(due - now) } }
            if (start != null) {
                val deltaMs = now - start
                // The skip must leave at least 2 s of the clip and needs a known duration; a
                // 30_000 ms clip allows deltas under 28_000.
                val reachable = exo.duration != C.TIME_UNSET && deltaMs < exo.duration - 2_000
                // The clip id is logged only when it is more than 250 ms off either way.
                Log.i("chanl-play", "clip started $deltaMs ms late" +
                    (if (deltaMs !in -250..250) " (${item?.mediaId})" else "") +
                    (if (deltaMs in 1500..10_000 && reachable) ": skipping that much of its start" else ""))
                // Only lateness between 1.5 and 10 s is skipped, so 2_500 seeks to 2_500, while
                // early clips and those late by under 1.5 s play from their start.
                if (deltaMs in 1500..10_000 && reachable) exo.seekTo(deltaMs)
            }
        }
    }
    override fun onRenderedFirstFrame() {
        watch.frame()
        // A zero tune.at means no startup is being timed, so later first frames add no log lines.
        if (tune.at != 0L) {
            // Elapsed milliseconds become seconds with one decimal, so 2_340 ms reads as 2.3 s.
            val took = (System.currentTimeMillis() - tune.at) / 1000.0
            startupState.value = buildString {
                append("Started in %.1f s".format(took))
                if (tune.preloadedMb > 0) append(" (preloaded ${tune.preloadedMb} MB)") else append(" (from the network)")
            }
            // The second figure appears only while tunedAt holds a timestamp.
            val since = if (tune.tunedAt > 0) " · %.1f s since tuning in".format(
                (System.currentTimeMillis() - tune.tunedAt) / 1000.0) else ""
            Log.i("chanl-net", "first frame: ${startupState.value}$since")
            tune.tunedAt = 0; tune.at = 0  // log the initial start only
        }
    }
    override fun onPositionDiscontinuity(old: Player.PositionInfo, new: Player.PositionInfo, reason: Int) {
        if (reason == Player.DISCONTINUITY_REASON_SEEK) tune.wasReady = false // seeks aren't stalls
        Log.i("chanl-play", "jump ${old.positionMs / 1000} s -> ${new.positionMs / 1000} s (reason $reason)")
    }

    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_READY) { tune.wasReady = true; watch.ready() }
        if (state == Player.STATE_BUFFERING) watch.waiting()
        // A stall counts only when buffering follows a ready state while playback is wanted, so
        // the first buffering after a tune, seek, idle or end is not counted.
        if (state == Player.STATE_BUFFERING && tune.wasReady && exo.playWhenReady) {
            stallsState.intValue = stallsState.intValue + 1
            Log.i("chanl-net", "stall #${stallsState.intValue} at ${exo.currentPosition / 1000} s")
        }
        // Idle and ended reset the flag, so the buffering that follows a restart is not counted as
        // a stall.
        if (state == Player.STATE_IDLE || state == Player.STATE_ENDED) tune.wasReady = false
        // Catch-up: if this stream is well behind the programme, try the
        // next candidate.
        if (playbackState.value is Playback.Playing) {
            // With storyStartMs 0, an entry starting at 1_000_000 and playhead 1_120_000, targetMs
            // is 120_000.
            val e = loadedEntryState.value
            // How far into the programme playback should be.
            val targetMs = if (e != null)
                (SharedPlayback.tuned?.storyStartMs ?: 0L) + playheadNow(behindMs, driftMs) - e.startMs else 0L
            // The stream key recorded for this entry is compared with the current candidate's key,
            // and a switch is made only when they differ.
            val currentKey = e?.let { SharedPlayback.picked[it.id] }?.key
            val candidate = candidatesState.value.getOrNull(attemptState.intValue)
            // The duration is read once here and used below for the length report.
            val realDuration = exo.duration
            // At position 40_000 against a target of 120_000, 70_000 is under 120_000, so the next
            // candidate is tried if the list has one.
            if (state == Player.STATE_READY && exo.playWhenReady &&
                currentKey != candidate?.key && e != null && targetMs > 30_000 &&
                exo.currentPosition + 30_000 < targetMs &&
                attemptState.intValue + 1 < candidatesState.value.size
            ) {
                Log.i("chanl-play", "'${e.title}' stream #${attemptState.intValue} is at " +
                    "${exo.currentPosition / 1000} s, not ${targetMs / 1000} s " +
                    "(seekable=${exo.isCurrentMediaItemSeekable}): trying #${attemptState.intValue + 1}")
                MissLog.note(e.id, "${streamName(candidatesState, attemptState.intValue)}: couldn't seek to ${targetMs / 1000} s (seekable=${exo.isCurrentMediaItemSeekable})")
                startAt(channel, tune, exo, candidatesState, resolver, scope, standInState,
                    playbackState, standInAskState, subtitleLanguage, attemptState, loadedEntryState,
                    programEndedState, behindMs, driftMs, stallsState, startupState, externalSubsState,
                    e, fullIndex = attemptState.intValue + 1)
                // Returning here keeps this event's ended and length handling from running for the
                // abandoned source.
                return
            }

            if (state == Player.STATE_ENDED) {
                Log.i("chanl-play", "file ended at ${exo.currentPosition / 1000} s of " +
                    "${exo.duration / 1000} s")
                programEndedState.value = true
                // How far past the programme's end the file ran.
                overranMsState.longValue = if (e != null)
                    (playheadNow(behindMs, driftMs) - e.endMs).coerceAtLeast(0) else 0L
                // A file that ends late stores the entry's start in finishedLateState; one that
                // ends on time or early, with the overrun clamped to 0, raises a slack question
                // instead.
                if (overranMsState.longValue > 0) finishedLateState.value = e?.start
                else slackAskState.value = SlackAsk(failed = false)
            }

            // Report the file's real length, except for multi-episode streams.
            if (state == Player.STATE_READY && e != null && e.id != null && realDuration != C.TIME_UNSET &&
                realDuration > 60_000 &&
                (playbackState.value as? Playback.Playing)?.stream?.multiEpisode != true) onLength(e.id, realDuration)
        }
        // Bumpers that run out raise the slack question marked as failed.
        if (state == Player.STATE_ENDED && playbackState.value is Playback.Bumpers) {
            slackAskState.value = SlackAsk(failed = true)
        }
    }

    /**
     * Errors are handled in this order: live reconnect, bumper skip, rejoin on network errors, and
     * finally a move to the next candidate.
     */
    override fun onPlayerError(error: PlaybackException) {
        Log.w("chanl-play", "player error ${error.errorCodeName}: ${error.cause}")
        watch.waiting()
        // Live: let the reconnect retry; once it gives up, show a readable message.
        if (playbackState.value is Playback.Live) {
            if (reconnect.retry()) return
            // Once the reconnect gives up, the tuned live channel is cleared before the failure is
            // shown.
            SharedPlayback.tunedLive = null
            playbackState.value = Playback.Failed("The live stream stopped (${error.errorCodeName}). Change channel and back to retry.")
            return
        }
        // A failing bumper is skipped without touching the candidate list.
        if (playbackState.value is Playback.Bumpers) { skipBumper(exo, slackAskState); return }
        // Network down mid-file: rejoin on the same stream instead of
        // trying the next one.
        if (playbackState.value is Playback.Playing && rejoin.holds(error.errorCode)) {
            Log.i("chanl-play", "network down: keeping stream #${attemptState.intValue} for the rejoin")
            rejoinNow(rejoin, exo, resolver, loadedEntryState, playbackState, behindMs, driftMs, attemptState,
                channel, tune, candidatesState, scope, standInState, standInAskState, subtitleLanguage,
                programEndedState, stallsState, startupState, externalSubsState, retuneState)
            return
        }
        // The entry is the loaded one, or else the one airing at the playhead, and with neither
        // the error is dropped.
        val entry = loadedEntryState.value ?: channel.airingAt(playheadNow(behindMs, driftMs))?.entry ?: return
        // The failure is recorded for the current candidate, which is null when the index is past
        // the end of the list.
        SharedPlayback.failed(entry.id, candidatesState.value.getOrNull(attemptState.intValue))
        MissLog.note(entry.id, "${streamName(candidatesState, attemptState.intValue)}: player error ${error.errorCodeName} (${error.cause?.javaClass?.simpleName}: ${error.cause?.message})")
        // The next candidate index, attemptState + 1, is passed as fullIndex to restart the same
        // entry on another stream.
        startAt(channel, tune, exo, candidatesState, resolver, scope, standInState, playbackState,
            standInAskState, subtitleLanguage, attemptState, loadedEntryState,
            programEndedState, behindMs, driftMs, stallsState, startupState, externalSubsState,
            entry, fullIndex = attemptState.intValue + 1)
    }
}
