package app.chanl.tv.ui

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import app.chanl.tv.data.GuideEntry
import kotlin.math.abs

/**
 * Decides how to recover a stream after the network dropped and came back.
 *
 * The caller says what happened (a failure, a search in progress) and what's true (the programme
 * airing, where its story starts, the lag, where the player is and its state), and gets back at
 * most one thing to do.
 */
class Rejoin(
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    /** [GRACE_MS]: how long after the network returns a network error is still held back.
     * [IN_STEP_MS]: how far the player may be from the programme's clock without a replay. */
    companion object { const val GRACE_MS = 5_000L; const val IN_STEP_MS = 2_000L }

    private var dropped = false
    private var offline = false
    // Starts far in the past so the grace window is closed before any return; halving keeps
    // clock() - backAt from overflowing.
    private var backAt = Long.MIN_VALUE / 2

    fun network(up: Boolean) {
        // Only the move from offline to up stamps the time, so repeated "up" reports don't extend
        // the grace.
        if (up && offline) backAt = clock()
        if (!up) dropped = true
        offline = !up
    }

    /** Whether an error with [code] is held back: the network is down or has only just returned. */
    fun holds(code: Int): Boolean =
        ((code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
            code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT) && (offline || clock() - backAt < GRACE_MS)).also { if (it) dropped = true }

    /**
     * What to do once the network is back after a drop, or null when nothing needs doing.
     * A failed player is retuned; otherwise the player is brought back to where the programme
     * is now, unless it is already playing close enough to it.
     */
    fun step(failed: Boolean, finding: Boolean, episode: GuideEntry?, storyStartMs: Long,
             lagMs: Long, positionMs: Long, state: Int): Step? {
        if (offline || !dropped || finding) return null
        // Cleared before deciding, so one drop yields at most one step.
        dropped = false
        if (failed) return Step.Retune
        if (episode == null || state == Player.STATE_ENDED) return null
        val story = clock() - lagMs
        if (story >= episode.endMs) return Step.Retune
        // Example: storyStartMs 10_000 and story 5_000 ms past episode.startMs gives 15_000; a
        // story before the start clamps to storyStartMs.
        val atMs = storyStartMs + (story - episode.startMs).coerceAtLeast(0L)
        if (state == Player.STATE_READY && abs(atMs - positionMs) <= IN_STEP_MS) return null
        return Step.Replay(atMs)
    }

    sealed interface Step {
        /** Tune to whatever airs now. */
        data object Retune : Step
        /** Carry on from [atMs] in the programme already on this channel. */
        data class Replay(val atMs: Long) : Step
    }
}
