package app.chanl.tv.ui

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * Brings a dropped live channel back by itself.
 *
 * A connection that dies outright leaves the player in STATE_IDLE; left alone, that shows a black frame with no way out.
 *
 * Each attempt waits one second longer than the one before, up to [max] attempts; the count starts over once a minute passes without a drop.
 */
internal class LiveReconnect(
    private val player: ExoPlayer,
    private val max: Int = 6
) {
    private val handler = Handler(Looper.getMainLooper())

    private var tries = 0
    private var lastAt = 0L

    /**
     * Schedules one reconnect attempt.
     *
     * @return false once we've given up, and the failure stands.
     */
    fun retry(): Boolean {
        val now = SystemClock.elapsedRealtime()
        // More than a minute since the last drop starts the count over.
        if (now - lastAt > 60_000) tries = 0
        // Updated even on give-up, so drops less than a minute apart stay given up.
        lastAt = now

        if (tries >= max) return false
        tries++

        val item = player.currentMediaItem
        // Delays run 1s, 2s … 6s with the default max, 21s in all.
        handler.postDelayed(
            {
                // Only act if the player is still idle on the channel that died, so a channel tuned in the meantime isn't disturbed.
                if (player.currentMediaItem == item && player.playbackState == Player.STATE_IDLE) {
                    // seekToDefaultPosition re-attaches a live stream to its live edge; prepare() alone would resume at the old position.
                    player.seekToDefaultPosition()
                    player.prepare()
                }
            },
            tries * 1_000L
        )
        Log.i("chanl-net", "live stream dropped: reconnecting (try $tries of $max)")
        return true
    }

    /** Drops any pending attempt. */
    fun cancel() {
        // A null token clears every callback on this handler, but tries is left as is.
        handler.removeCallbacksAndMessages(null)
    }
}
