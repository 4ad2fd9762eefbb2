package app.chanl.tv.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlinx.coroutines.delay

/**
 * State of a row reveal, driven by one shared [clock] that runs from 0 to 4000.
 */
class RevealState(private val clock: Animatable<Float, *>) {
    /** The row the reveal is for. */
    var row = Int.MIN_VALUE; private set
    /** The row that was current before the last move, or Int.MIN_VALUE after a fast move. */
    var left = Int.MIN_VALUE; private set
    /** When off, every reveal shows complete at once. */
    var on by mutableStateOf(true); internal set
    var step by mutableFloatStateOf(360f); internal set
    /** True while a fast move waits before its reveal starts. */
    var flipping by mutableStateOf(false); private set
    private var bannerUp by mutableStateOf(false)
    /** The row whose reveal the clock is currently running for. */
    internal var startedFor by mutableIntStateOf(Int.MIN_VALUE)
    /**
     * Far in the past so the first move is never fast; halving avoids overflow in the subtraction.
     */
    private var lastMove = Long.MIN_VALUE / 2

    /** Eased progress of a part that starts [delay] in and lasts [duration] on the shared clock. */
    fun progress(delay: Float, duration: Float, easing: Easing = EnterEasing): Float {
        if (!on || flipping) return 1f
        // Reads the clock only while it runs for this row, else 0, so a new row never shows the
        // last row's progress. Example: delay 200, duration 400, clock 400 gives t = 0.5.
        val t = (((if (startedFor == row) clock.value else 0f) - delay) / duration).coerceIn(0f, 1f)
        return easing.transform(t)
    }
    /** Like [progress], but complete once the banner has been raised after a fast move. */
    fun bannerProgress(delay: Float, duration: Float): Float =
        if (bannerUp) 1f else progress(delay, duration)
    /** Progress of leaving, over the first 280 of the clock. */
    fun leaving(): Float = progress(0f, 280f, LeaveEasing)

    /** A move to [row] is starting. With [flipCheck], a move within 220ms of the last counts as fast. */
    internal fun moveTo(row: Int, flipCheck: Boolean) {
        // Repeating the current row leaves lastMove alone.
        if (row == this.row) return
        val now = System.nanoTime() / 1_000_000
        val fast = flipCheck && now - lastMove < 220
        lastMove = now
        left = if (fast) Int.MIN_VALUE else this.row
        this.row = row
        flipping = fast
        // Lowered on every move; only a fast move's wait in run raises it again.
        bannerUp = false
    }

    /** Play the reveal: wait out a fast move, then run the clock at [speed] ms per unit. */
    internal suspend fun run(speed: Float) {
        if (flipping) {
            // Same 220 ms as the fast-move window in moveTo.
            delay(220)
            flipping = false
            bannerUp = true
        }
        clock.snapTo(if (on) 0f else 4000f)
        // Set after the snap, so progress never pairs this row with an old clock value.
        startedFor = row
        // Speed 0.5 runs the 4000 units in 2000 ms.
        if (on) clock.animateTo(4000f, tween((4000f * speed).toInt(), easing = LinearEasing))
    }
}
