package app.chanl.tv.ui

import android.util.Log
import android.view.TextureView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import app.chanl.tv.data.AppSettings
import app.chanl.tv.data.Clip
import app.chanl.tv.data.GuideChannel
import app.chanl.tv.data.GuideEntry
import app.chanl.tv.data.airingAt
import app.chanl.tv.data.clipAt
import app.chanl.tv.data.nextAfter
import app.chanl.tv.streams.ExternalSubtitle
import app.chanl.tv.streams.Media
import app.chanl.tv.streams.MissLog
import app.chanl.tv.streams.Stream
import app.chanl.tv.streams.StreamResolver
import app.chanl.tv.streams.TrackLanguages
import app.chanl.tv.streams.YouTube
import app.chanl.tv.streams.standIn
import app.chanl.tv.streams.withRest
import app.chanl.tv.ui.skins.BannerState
import app.chanl.tv.ui.skins.Skins
import coil3.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** The watch screen's hold on [KeepAwake]. */
object Watching

/** The programme clock: now, less how far the viewer is behind and how far the channel drifted. */
fun playheadNow(behindMs: MutableLongState, driftMs: MutableLongState): Long =
    System.currentTimeMillis() - behindMs.longValue - driftMs.longValue

/** "#1 addon: release" for the log and the miss notes. */
fun streamName(candidates: MutableState<List<Stream>>, i: Int): String =
    candidates.value.getOrNull(i)?.let { "#$i ${it.addonName}: ${it.releaseName}" } ?: "#$i"

/** Skips a failing bumper; with none left, the rest of the break asks for slack. */
fun skipBumper(exo: ExoPlayer, slackAsk: MutableState<SlackAsk?>) {
    Log.i("chanl-play", "bumper failed: skipping it")
    // With another item queued, the player jumps to it and prepares again, so a player stopped on
    // an error resumes. Otherwise a failed SlackAsk makes Watch's slack effect start playBreak for
    // the rest of the break.
    if (exo.hasNextMediaItem()) {
        exo.seekToNextMediaItem()
        exo.prepare()
    } else slackAsk.value = SlackAsk(failed = true)
}

/** When each planned clip is due to start, in playhead time, by [BreakPreload.key]. The first
 *  clip joins [startMs] at its offset; each later one follows the one before. */
fun dueTimes(clips: List<Clip>, plan: List<Pair<Int, Long>>, startMs: Long): Map<String, List<Long>> {
    // The first clip started its offset before startMs. With plan [(2, 30_000), (3, 0)], startMs
    // 100_000 and 60_000 ms clips, clip 2 is due at 70_000 and clip 3 at 130_000.
    var at = startMs - (plan.firstOrNull()?.second ?: 0L)
    // Grouping by key keeps each time of a clip planned more than once.
    return plan.map { (i, _) -> (BreakPreload.key(clips[i]) to at).also { at += clips[i].lengthMs } }
        .groupBy({ it.first }, { it.second })
}

/** Plays candidate [fullIndex] of [entry]; past the last one, more streams are resolved once,
 *  and when none turn up a stand-in is asked for. */
internal fun startAt(
    channel: GuideChannel, tune: TuneState, exo: ExoPlayer, candidates: MutableState<List<Stream>>,
    resolver: StreamResolver, scope: CoroutineScope, standIn: MutableState<GuideEntry?>,
    playback: MutableState<Playback>, standInAsk: MutableState<StandInAsk?>, subtitleLanguage: String,
    attempt: MutableIntState, loadedEntry: MutableState<GuideEntry?>, programEnded: MutableState<Boolean>,
    behindMs: MutableLongState, driftMs: MutableLongState, stalls: MutableIntState,
    startup: MutableState<String>, externalSubs: MutableState<List<ExternalSubtitle>>,
    entry: GuideEntry, fullIndex: Int = 0,
) {
    // Captured so the async branch can tell, by identity, whether candidates was replaced while it
    // resolved.
    val list = candidates.value
    val s = list.getOrNull(fullIndex)
    loadedEntry.value = entry
    // Past the last candidate: the player stops and shows Finding while more streams are resolved.
    if (s == null) {
        exo.stop()
        playback.value = Playback.Finding
        val type = entry.type
        val id = entry.id
        scope.launch {
            val more = if (type == null || id == null) emptyList() else runCatching {
                resolver.resolveAll(type, id, channel.audioLanguage, subtitleLanguage.ifEmpty { null }, entry.title).streams
            }.getOrElse { emptyList() }
            // Tuned elsewhere meanwhile.
            if (candidates.value !== list) return@launch
            // The merge counts as progress only when it grew. The retry keeps the same fullIndex,
            // which now falls inside the longer list; otherwise standInAsk reports how many
            // streams failed.
            val merged = withRest(list, more)
            if (merged.size > list.size) {
                candidates.value = merged
                startAt(channel, tune, exo, candidates, resolver, scope, standIn, playback, standInAsk,
                    subtitleLanguage, attempt, loadedEntry, programEnded, behindMs, driftMs, stalls, startup,
                    externalSubs, entry, fullIndex)
            } else standInAsk.value = StandInAsk(entry, "none of ${list.size} streams played")
        }
        return
    }
    // Per-attempt counters restart, so stalls and startup text describe only this stream.
    attempt.intValue = fullIndex
    programEnded.value = false
    stalls.intValue = 0
    startup.value = ""
    // tune.at marks when this attempt began, and wasReady is cleared for the new source.
    tune.at = System.currentTimeMillis()
    tune.wasReady = false
    // Bytes already cached, in whole MiB: 3_500_000 bytes shifted right by 20 gives 3.
    tune.preloadedMb = s.playableUrl?.let { Media.cachedBytes(it) shr 20 } ?: 0L
    // Recorded so a later tuneIn, here or from the guide's preview, can match and keep this
    // stream. Break and live markers are cleared because only one kind plays.
    val tuned = Tuned(channel.number, entry.start, list, fullIndex, standIn.value)
    SharedPlayback.tuned = tuned
    SharedPlayback.tunedBreak = null
    SharedPlayback.tunedLive = null
    playback.value = Playback.Playing(s)
    Log.i("chanl-play", "watch '${entry.title}' stream ${streamName(candidates, fullIndex)}")
    // Evaluated when the episode starts. A playhead 20 minutes past entry.startMs starts 20
    // minutes in, and a playhead before the start is floored at 0.
    startEpisode(exo, s, entry, tuned, externalSubs.value) {
        (playheadNow(behindMs, driftMs) - entry.startMs).coerceAtLeast(0L)
    }
}

/** After the network came back: retune, or carry on from where the programme is now. */
internal fun rejoinNow(
    rejoin: Rejoin, exo: ExoPlayer, resolver: StreamResolver, loadedEntry: MutableState<GuideEntry?>,
    playback: MutableState<Playback>, behindMs: MutableLongState, driftMs: MutableLongState,
    attempt: MutableIntState, channel: GuideChannel, tune: TuneState, candidates: MutableState<List<Stream>>,
    scope: CoroutineScope, standIn: MutableState<GuideEntry?>, standInAsk: MutableState<StandInAsk?>,
    subtitleLanguage: String, programEnded: MutableState<Boolean>, stalls: MutableIntState,
    startup: MutableState<String>, externalSubs: MutableState<List<ExternalSubtitle>>, retune: MutableIntState,
) {
    val entry = loadedEntry.value
    // Null means the state needs no action. The offset passed is behind plus drift, so the step
    // can work in programme time.
    val step = rejoin.step(
        playback.value is Playback.Failed, playback.value is Playback.Finding, entry,
        SharedPlayback.tuned?.storyStartMs ?: 0L, behindMs.longValue + driftMs.longValue,
        exo.currentPosition, exo.playbackState,
    ) ?: return
    Log.i("chanl-play", "network back: $step")
    when (step) {
        // Retune only bumps the counter that Watch's effect watches. Replay seeks when the player
        // has no error and otherwise restarts the same candidate.
        Rejoin.Step.Retune -> retune.intValue++
        is Rejoin.Step.Replay -> if (exo.playerError == null) exo.seekTo(step.atMs)
            else if (entry != null) startAt(channel, tune, exo, candidates, resolver, scope, standIn, playback,
                standInAsk, subtitleLanguage, attempt, loadedEntry, programEnded, behindMs, driftMs, stalls,
                startup, externalSubs, entry, attempt.intValue)
    }
}

/**
 * A channel full screen over [AppVideo]: what airs on it now (a live feed, clips, or a
 * programme's streams), breaks filled with bumpers, failover, reconnects and rejoins; CH+/CH-
 * change channel, OK opens the tracks panel, Back goes back to the guide.
 */
@Composable
fun Watch(
    channels: List<GuideChannel>,
    number: Int,
    nowMs: Long,
    player: ExoPlayer,
    resolver: StreamResolver?,
    settings: AppSettings,
    liveUrl: suspend (String) -> String?,
    onLength: suspend (String, Long) -> Unit,
    onBack: () -> Unit,
    onChannel: (Int) -> Unit = {},
    fromStart: Boolean = settings.tuneFromStart,
) {
    // Remembered without a key, so CH+/CH- move away from number, and a new number from the caller
    // does not reset it.
    var current by remember { mutableIntStateOf(number) }
    // A channel missing from the list draws nothing.
    val channel = channels.firstOrNull { it.number == current } ?: return
    // Before plugins load, an empty resolver lets the rest run, and streamed programmes then find
    // no streams.
    val streams = resolver ?: remember { StreamResolver(emptyList()) }
    val scope = rememberCoroutineScope()
    val tracks = remember { mutableStateOf(player.currentTracks) }
    val watch = remember { DeadAirWatch() }
    // Clip key to due times in playhead ms, refilled from dueTimes on each clip tune and read by
    // the listener and playBreak.
    val clipDue = remember { mutableMapOf<String, List<Long>>() }
    val playback = remember { mutableStateOf<Playback>(Playback.Finding) }
    // behindMs is how far the viewer chose to be behind live, and driftMs is overrun added by
    // files that ran past their slot.
    val behindMs = remember { mutableLongStateOf(0L) }
    val driftMs = remember { mutableLongStateOf(0L) }
    val tune = remember { TuneState() }
    val startup = remember { mutableStateOf("") }
    val stalls = remember { mutableIntStateOf(0) }
    val loadedEntry = remember { mutableStateOf<GuideEntry?>(null) }
    val candidates = remember { mutableStateOf<List<Stream>>(emptyList()) }
    val attempt = remember { mutableIntStateOf(0) }
    val standIn = remember { mutableStateOf<GuideEntry?>(null) }
    val standInAsk = remember { mutableStateOf<StandInAsk?>(null) }
    val programEnded = remember { mutableStateOf(false) }
    val externalSubs = remember { mutableStateOf<List<ExternalSubtitle>>(emptyList()) }
    val overranMs = remember { mutableLongStateOf(0L) }
    val finishedLate = remember { mutableStateOf<String?>(null) }
    val slackAsk = remember { mutableStateOf<SlackAsk?>(null) }
    val retune = remember { mutableIntStateOf(0) }
    val fill = remember { FillState() }
    val rejoin = remember { Rejoin() }
    // Rebuilt for a new player and cancelled on every fresh tune.
    val reconnect = remember(player) { LiveReconnect(player) }
    // An empty string means no subtitle language. Calls below turn it into null.
    val language = TrackLanguages.subtitleFor(channel) ?: ""
    // The running tune, cancelled before the next one starts so two tunes never drive the player
    // at once.
    var tuning by remember { mutableStateOf<Job?>(null) }

    // Uses the nowMs tick from App, so the airing, and the entry key below, change at most once a
    // second.
    val playhead = nowMs - behindMs.longValue - driftMs.longValue
    val airing = channel.airingAt(playhead)
    val entry = airing?.entry

    // [keep]: what the player already plays for this airing (the preview's tune, a break's fill)
    // goes on playing.
    suspend fun tuneIn(keep: Boolean) {
        // Reads the clock again instead of using nowMs, since the tune runs after the composition
        // that launched it.
        val now = playheadNow(behindMs, driftMs)
        val e = channel.airingAt(now)?.entry
        TrackLanguages.apply(player, channel)
        player.volume = 1f
        // Non-null when the player already plays this channel's programme for the airing that
        // starts at e.start.
        val tuned = SharedPlayback.matches(player, channel.number, e?.start)
        // Three keep checks in order (programme, live feed, break). Each resumes playback without
        // reloading, and none applies when keep is false.
        if (keep && tuned != null) {
            candidates.value = tuned.candidates
            attempt.intValue = tuned.index
            standIn.value = tuned.standIn
            loadedEntry.value = tuned.standIn ?: e
            playback.value = Playback.Playing(tuned.candidates[tuned.index])
            player.playWhenReady = true
            return
        }
        if (keep && e?.kind == "live" && SharedPlayback.liveMatches(player, channel.number, e.feedId)) {
            playback.value = Playback.Live
            player.playWhenReady = true
            return
        }
        SharedPlayback.breakMatches(player, channel.number, e?.start)?.takeIf { keep }?.let {
            playback.value = Playback.Bumpers(it.height)
            player.playWhenReady = true
            return
        }
        // Nothing kept, so every earlier job, ask, marker and queued item is cleared before
        // loading.
        fill.job?.cancel()
        slackAsk.value = null
        standInAsk.value = null
        finishedLate.value = null
        reconnect.cancel()
        player.stop()
        player.clearMediaItems()
        SharedPlayback.tuned = null
        SharedPlayback.tunedBreak = null
        SharedPlayback.tunedLive = null
        loadedEntry.value = null
        candidates.value = emptyList()
        standIn.value = null
        programEnded.value = false
        tune.tunedAt = System.currentTimeMillis()
        val clips = e?.clips
        when {
            // A slate, or no airing at the playhead, shows the Off air card.
            e == null || e.kind == "slate" -> playback.value = Playback.Failed("Off air")
            e.kind == "live" -> {
                playback.value = Playback.Finding
                val feedId = e.feedId
                // A throwing lookup counts like a missing URL.
                val url = feedId?.let { runCatching { liveUrl(it) }.getOrNull() }
                if (feedId == null || url == null) {
                    playback.value = Playback.Failed("Live channel unavailable")
                    return
                }
                tune.at = System.currentTimeMillis()
                player.setMediaItem(MediaItem.fromUri(url))
                player.prepare()
                player.playWhenReady = true
                SharedPlayback.tunedLive = TunedLive(channel.number, feedId)
                playback.value = Playback.Live
            }
            !clips.isNullOrEmpty() -> {
                // Clips shorter than the slot leave the rest to the bumpers.
                val (index, offsetMs) = e.clipAt(now - e.startMs) ?: run {
                    slackAsk.value = SlackAsk(failed = true)
                    return
                }
                // From the current clip to the last, only the first with an offset: index 2 at
                // 30_000 in five clips gives [(2, 30_000), (3, 0), (4, 0)].
                val plan = (index until clips.size).map { it to if (it == index) offsetMs else 0L }
                clipDue.clear()
                clipDue += dueTimes(clips, plan, now)
                playback.value = Playback.Finding
                // The callback runs once bumpers start. It switches the card to Bumpers and
                // records the break so a later tune can keep it.
                val ok = playClips(player, clips, plan) { s ->
                    playback.value = Playback.Bumpers(s.height)
                    SharedPlayback.tunedBreak = TunedBreak(channel.number, e.start, s.height)
                }
                // A false result hands the slot to playBreak through a failed SlackAsk.
                if (!ok) slackAsk.value = SlackAsk(failed = true)
            }
            e.streamed -> {
                playback.value = Playback.Finding
                candidates.value = SharedPlayback.withPick(e.id, runCatching {
                    streams.resolve(e.type!!, e.id!!, channel.audioLanguage, language.ifEmpty { null }, e.title).streams
                }.getOrElse { emptyList() }, e.title)
                // Waits at most 2.5 s for external subtitles. A timeout or no language leaves
                // none.
                externalSubs.value = language.takeIf { it.isNotEmpty() }?.let {
                    withTimeoutOrNull(2_500L) { loadSubtitlesForCandidates(streams, e, it, candidates) }
                } ?: emptyList()
                startAt(channel, tune, player, candidates, streams, scope, standIn, playback, standInAsk, language,
                    attempt, loadedEntry, programEnded, behindMs, driftMs, stalls, startup, externalSubs, e)
            }
            else -> playback.value = Playback.Failed("Nothing to play")
        }
    }

    // Launched in the screen's scope, so leaving Watch cancels a tune still in progress.
    fun retuneNow(keep: Boolean) {
        tuning?.cancel()
        tuning = scope.launch { tuneIn(keep) }
    }

    // A channel starts live, or from the top when asked (the first by [fromStart], the others
    // by the setting).
    LaunchedEffect(channel.number) {
        // A new channel starts with no drift.
        driftMs.longValue = 0L
        // Only the channel Watch opened on obeys fromStart. Channels reached by CH+/CH- follow the
        // setting.
        val top = if (channel.number == number) fromStart else settings.tuneFromStart
        // Now 10:20 with the airing begun at 10:00 makes behind 20 minutes, putting the playhead
        // at 10:00. Without an airing, behind stays at zero.
        behindMs.longValue = if (top) (nowMs - (channel.airingAt(nowMs)?.entry?.startMs ?: nowMs)) else 0L
    }
    // Each airing is tuned in turn; a programme running past its slot plays on to its end.
    LaunchedEffect(channel.number, entry?.start) {
        // A programme still playing on this channel for an earlier airing, not yet ended, keeps
        // playing past its slot instead of being cut off.
        val overrunning = playback.value is Playback.Playing && !programEnded.value &&
            SharedPlayback.tuned?.channel == channel.number && loadedEntry.value?.start != entry?.start
        // Only a live tune (behind zero) may keep what plays. Starting from the top always loads
        // afresh.
        if (!overrunning) retuneNow(keep = behindMs.longValue == 0L)
    }
    // Skips the first run, when the counter is still 0.
    LaunchedEffect(retune.intValue) { if (retune.intValue > 0) retuneNow(keep = false) }
    // A file that ran past its slot moves the channel's clock back by its overrun.
    LaunchedEffect(finishedLate.value) {
        if (finishedLate.value == null) return@LaunchedEffect
        // The overrun moves the clock back by that much, so the next airing starts where the late
        // file ended.
        driftMs.longValue += overranMs.longValue
        retune.intValue++
    }
    LaunchedEffect(slackAsk.value) {
        val ask = slackAsk.value ?: return@LaunchedEffect
        // One fill at a time: a new ask cancels the running fill first.
        fill.job?.cancel()
        fill.job = scope.launch { playBreak(channel, ask, fill, player, clipDue, behindMs, driftMs, loadedEntry, playback) }
    }
    LaunchedEffect(standInAsk.value) {
        val ask = standInAsk.value ?: return@LaunchedEffect
        MissLog.note(ask.entry.id, ask.reason)
        // A stand-in that fails in turn leaves the slot off air.
        val found = if (standIn.value == null) streams.standIn(channel, ask.entry, language.ifEmpty { null }) else null
        if (found == null) {
            playback.value = Playback.Failed("Off air")
            return@LaunchedEffect
        }
        val (alt, resolution) = found
        standIn.value = alt
        candidates.value = SharedPlayback.withPick(alt.id, resolution.streams, alt.title)
        externalSubs.value = language.takeIf { it.isNotEmpty() }?.let {
            withTimeoutOrNull(2_500L) { loadSubtitlesForResolution(streams, alt, it, resolution) }
        } ?: emptyList()
        startAt(channel, tune, player, candidates, streams, scope, standIn, playback, standInAsk, language,
            attempt, loadedEntry, programEnded, behindMs, driftMs, stalls, startup, externalSubs, alt)
    }
    // Cancels the fill job when Watch leaves composition.
    DisposableEffect(fill) { FillJobCanceller(fill) }
    // The player's events, for as long as this channel is on.
    DisposableEffect(player, channel.number, streams) {
        // Gets every holder it may update. It is removed and rebuilt when the player, the channel
        // or the resolver changes.
        val listener = PlaybackListener(
            tracks, watch, player, clipDue, playback, behindMs, driftMs, tune, startup,
            { id, ms -> scope.launch { onLength(id, ms) } }, stalls, loadedEntry, candidates, attempt, channel,
            streams, scope, standIn, standInAsk, language, programEnded, externalSubs, overranMs, finishedLate,
            slackAsk, reconnect, rejoin, retune,
        )
        player.addListener(listener)
        PlayerListenerDisposer(player, listener, reconnect)
    }
    // A new source starts the dead-air count.
    LaunchedEffect(attempt.intValue, loadedEntry.value) { watch.source(player.playbackState == Player.STATE_READY) }
    // Dead air: a programme with no picture moves on to its next stream, a bumper is skipped.
    LaunchedEffect(channel.number) {
        // Checked once a second against Media's received-data count. Only a true result acts.
        while (true) {
            delay(1_000L)
            if (!watch.check(Media.received.get())) continue
            val p = playback.value
            val e = loadedEntry.value
            // A silent programme stream is noted as a miss and marked failed before the next
            // candidate starts. A silent bumper is skipped.
            if (p is Playback.Playing && e != null) {
                MissLog.note(e.id, "${streamName(candidates, attempt.intValue)}: no picture")
                SharedPlayback.failed(e.id, p.stream)
                startAt(channel, tune, player, candidates, streams, scope, standIn, playback, standInAsk, language,
                    attempt, loadedEntry, programEnded, behindMs, driftMs, stalls, startup, externalSubs, e,
                    fullIndex = attempt.intValue + 1)
            } else if (p is Playback.Bumpers) skipBumper(player, slackAsk)
        }
    }
    LaunchedEffect(Unit) {
        // Each change is told to rejoin, and only a return of the network acts.
        Media.online.collect { up ->
            rejoin.network(up)
            if (up) rejoinNow(rejoin, player, streams, loadedEntry, playback, behindMs, driftMs, attempt, channel,
                tune, candidates, scope, standIn, standInAsk, language, programEnded, stalls, startup, externalSubs,
                retune)
        }
    }
    // The next break's first bumper, ready before the break.
    LaunchedEffect(channel.number, entry?.start) {
        // Only a filler or YouTube entry straight after the current airing is preloaded, and only
        // its first clip.
        val next = airing?.let { channel.entries.getOrNull(it.index + 1) }
            ?.takeIf { it.kind == "filler" || it.isYouTube } ?: return@LaunchedEffect
        val clip = next.clips?.firstOrNull() ?: return@LaunchedEffect
        // Wakes breaks.tv.preload seconds before the next start: with 20, twenty seconds early. A
        // delay already past returns at once.
        delay(next.startMs - playheadNow(behindMs, driftMs) - channel.breaks.tv.preload * 1_000L)
        YouTube.lookup(clip.v).await()?.let { BreakPreload.load(clip, it) }
    }
    val view = LocalView.current
    DisposableEffect(view) {
        // Held while this screen is shown and released by the disposer.
        KeepAwake.hold(view, Watching)
        KeepAwakeReleaser()
    }
    // The picture's shape, for the screen bug.
    val videoAspect = remember { mutableFloatStateOf(0f) }
    // Fed small frames below and decides whether the picture is pillarboxed inside a wide frame.
    val detector = remember { PillarboxDetector() }
    val pillarbox = remember { mutableStateOf(false) }
    val settled = remember { mutableStateOf(false) }
    val covered = remember { mutableStateOf(true) }
    DisposableEffect(player) {
        val listener = VideoAspectListener(videoAspect, detector, pillarbox, settled, covered)
        player.addListener(listener)
        ListenerRemover(player, listener)
    }
    // Samples every 500 ms while the picture is uncovered and undecided. Covering or settling ends
    // the loop, and a change of either starts it again.
    LaunchedEffect(covered.value, settled.value) {
        while (!covered.value && !settled.value) {
            delay(500L)
            // Without a TextureView surface or a bitmap, the tick is skipped.
            val frame = (VideoSlot.view?.videoSurfaceView as? TextureView)?.getBitmap(64, 36) ?: continue
            // Reads the 64×36 frame as ARGB ints for the detector.
            val argb = IntArray(64 * 36).also { frame.getPixels(it, 0, 64, 0, 0, 64, 36) }
            detector.sample(argb, 64, 36)
            pillarbox.value = detector.detected
            settled.value = detector.decided
        }
    }

    var panel by remember { mutableStateOf(false) }
    var tab by remember { mutableStateOf(PanelTab.OPTIONS) }
    var zone by remember { mutableStateOf(PanelZone.CATS) }
    var showInfo by remember { mutableStateOf(false) }
    var bannerUntil by remember { mutableLongStateOf(0L) }
    // The banner shows for five seconds after each channel change.
    LaunchedEffect(channel.number) { bannerUntil = System.currentTimeMillis() + 5_000L }
    fun step(by: Int) {
        val i = channels.indexOfFirst { it.number == channel.number }
        // Wraps both ways: at index 0 of 10 channels, a step of -1 gives ((-1 % 10) + 10) % 10 =
        // 9, the last channel.
        val next = channels[((i + by) % channels.size + channels.size) % channels.size].number
        // With one channel the step lands on itself and nothing changes.
        if (next == current) return
        current = next
        onChannel(next)
    }
    // Back first leaves the chips zone, then closes the panel, and only then leaves Watch.
    BackHandler {
        when {
            panel && zone == PanelZone.CHIPS -> zone = PanelZone.CATS
            panel -> panel = false
            else -> onBack()
        }
    }
    val focus = remember { FocusRequester() }
    // Focus returns here when the panel closes so channel keys reach this box. requestFocus throws
    // when the requester is not attached yet, and runCatching drops that.
    LaunchedEffect(panel) { if (!panel) runCatching { focus.requestFocus() } }

    Box(
        Modifier.fillMaxSize().focusRequester(focus).onKeyEvent { k ->
            when {
                // Channel keys act on key down. OK and Menu open the panel on key up, so the press
                // that opens it is not also read by the panel.
                k.type == KeyEventType.KeyDown && k.key == Key.ChannelUp -> { step(1); true }
                k.type == KeyEventType.KeyDown && k.key == Key.ChannelDown -> { step(-1); true }
                k.type == KeyEventType.KeyUp && (k.key.isSelect() || k.key == Key.Menu) -> {
                    tab = PanelTab.OPTIONS
                    zone = PanelZone.CATS
                    panel = true
                    true
                }
                else -> false
            }
        }.focusable(),
    ) {
        val p = playback.value
        // Aspects from 0.1 to 1.55 count as 4:3: 4/3 ≈ 1.33 is inside and 16/9 ≈ 1.78 is not. A
        // detected pillarbox counts too.
        val is43 = videoAspect.floatValue in 0.1f..1.55f || pillarbox.value
        // The screen bug is hidden while the picture is covered, or when the bug has no URL for
        // the current time.
        channel.screenBug?.takeIf { it.enabled && !covered.value }?.let { bug ->
            val url = bug.urlAt(nowMs) ?: return@let
            // A bug placed in the video is laid out in a centred 4:3 box, else over the whole
            // screen.
            val (place, inVideo) = bug.placeFor(is43)
            BoxWithConstraints(
                Modifier.align(Alignment.Center).fillMaxHeight()
                    .then(if (inVideo) Modifier.aspectRatio(4f / 3f) else Modifier.fillMaxSize()),
            ) {
                // Padding is a percentage of the box: padX 5 in a 400 dp box is 20 dp.
                val x = maxWidth * (place.padX / 100f)
                val y = maxHeight * (place.padY / 100f)
                // Right and bottom anchors take negative offsets so the padding moves the bug
                // inward from those edges.
                AsyncImage(
                    model = url, contentDescription = null,
                    modifier = Modifier.width(maxWidth * (place.w / 100f)).align(
                        when (place.anchor) {
                            "tr" -> Alignment.TopEnd
                            "bl" -> Alignment.BottomStart
                            "br" -> Alignment.BottomEnd
                            else -> Alignment.TopStart
                        },
                    ).offset(if (place.anchor.endsWith("r")) -x else x, if (place.anchor.startsWith("b")) -y else y),
                    alpha = bug.opacity,
                )
            }
        }
        // A card while nothing shows: finding, failed, idle or dark too long.
        val status = when {
            // Failed, Idle and Finding win over the dead-air card, and playback with live picture
            // shows no card.
            p is Playback.Failed -> p.reason
            // Shows the start of the next airing after the playhead, or "?" when there is none.
            p is Playback.Idle -> "Back at ${channel.nextAfter(playhead)?.let { hm(it.startMs) } ?: "?"}"
            p is Playback.Finding -> "Tuning in…"
            watch.card -> "Trying another source…"
            else -> null
        }
        if (status != null) {
            Column(
                Modifier.fillMaxSize().background(Retro.ink).padding(48.dp),
                verticalArrangement = Arrangement.Center,
            ) {
                BasicText("${channel.number} ${channel.name}", style = headline(28.sp))
                BasicText((standIn.value ?: entry)?.heading ?: "", style = text(16.sp, Retro.muted))
                BasicText(status, style = text(14.sp, Retro.accent))
            }
        }
        // Hidden while the panel is open. The skin's banner is used when it has one, else the
        // plain box.
        if (nowMs < bannerUntil && !panel) {
            val audio = trackOptions(tracks.value, C.TRACK_TYPE_AUDIO).firstOrNull { it.selected }?.language
            val banner = Skins.byId(settings.skin).banner
            if (banner != null) banner(BannerState(channel, entry, nowMs, audio))
            else Column(
                Modifier.align(Alignment.BottomStart).padding(32.dp).background(Retro.deep.copy(alpha = 0.9f))
                    .padding(16.dp),
            ) {
                BasicText("${channel.number}  ${channel.name}", style = headline(20.sp))
                BasicText((standIn.value ?: entry)?.heading ?: "", style = text(14.sp))
                trackSummary(tracks.value)?.let { BasicText(it, style = text(11.sp, Retro.muted)) }
            }
        }
        if (showInfo) {
            StreamInfo(NetInfo(player, stalls.intValue, startup.value), (p as? Playback.Playing)?.stream,
                Modifier.align(Alignment.TopStart).padding(32.dp))
        }
        if (panel) {
            val shown = standIn.value ?: loadedEntry.value ?: entry
            // onSource saves the pick and restarts at that source's index. onStartOver sets behind
            // so the playhead lands on shown's start (now 10:20, drift 0, start 10:00 gives 20
            // minutes). onGoLive zeroes both.
            TracksPanel(
                tab = tab, zone = zone, onZone = { zone = it }, onTab = { tab = it }, tracks = tracks.value,
                sources = candidates.value, episodeTitle = shown?.title, titleMatch = SharedPlayback.titleMatch,
                onTitleMatch = {
                    SharedPlayback.titleMatch = it
                    SharedPlayback.saveTitleMatch(it)
                },
                playing = (p as? Playback.Playing)?.stream?.key, bumpers = p is Playback.Bumpers,
                onAudio = { player.pickTrack(it, C.TRACK_TYPE_AUDIO) },
                onSubtitle = { if (it == null) player.subtitlesOff() else player.pickTrack(it, C.TRACK_TYPE_TEXT) },
                onSource = { s ->
                    val e = loadedEntry.value ?: return@TracksPanel
                    e.id?.let { SharedPlayback.pick(it, s) }
                    startAt(channel, tune, player, candidates, streams, scope, standIn, playback, standInAsk,
                        language, attempt, loadedEntry, programEnded, behindMs, driftMs, stalls, startup,
                        externalSubs, e, fullIndex = candidates.value.indexOfFirst { it.key == s.key })
                },
                onStartOver = {
                    behindMs.longValue = System.currentTimeMillis() - driftMs.longValue - (shown?.startMs ?: 0L)
                    panel = false
                    retune.intValue++
                },
                onGoLive = {
                    behindMs.longValue = 0L
                    driftMs.longValue = 0L
                    panel = false
                    retune.intValue++
                },
                onInfo = { showInfo = !showInfo },
                showInfo = showInfo,
                modifier = Modifier.align(Alignment.CenterEnd),
            )
        }
    }
}

/** Stream details: what plays, its picture, and how the network serves it. */
@Composable
private fun StreamInfo(info: NetInfo, stream: Stream?, modifier: Modifier) {
    // Null until the player has a video format, in which case that line is left out.
    val video = info.player.videoFormat
    Column(modifier.background(Color(0xCC000000)).padding(12.dp)) {
        stream?.let { BasicText("${it.addonName}: ${it.releaseName ?: ""}", style = text(11.sp)) }
        video?.let { BasicText("${it.width}×${it.height} ${it.sampleMimeType ?: ""} ${it.bitrate / 1000} kbps", style = text(11.sp)) }
        // Bitrates are shown in kbps, divided down from bits per second.
        BasicText("Network ${Media.bandwidth.bitrateEstimate / 1000} kbps · ${info.stalls} stalls", style = text(11.sp))
        info.startup?.takeIf { it.isNotEmpty() }?.let { BasicText(it, style = text(11.sp)) }
    }
}
