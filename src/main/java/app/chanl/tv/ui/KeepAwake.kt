package app.chanl.tv.ui

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View

/**
 * Keeps the panel from dimming while anything on screen needs it.
 *
 * Each content surface [hold]s it while shown and [release]s it when gone. Releases can be grace-delayed, and a new hold cancels any release still pending for the same holder, so one screen handing over to another doesn't flicker the flag.
 */
internal object KeepAwake {
    /**
     * The holder set is not synchronized; call hold and release on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private val holders = mutableSetOf<Any>()

    private var view: View? = null

    /** [who] must be unique and stable, so holds neither pile up nor release each other. */
    fun hold(view: View, who: Any) {
        // who is also the message token, so this cancels a grace release pending for this holder.
        main.removeCallbacksAndMessages(who)
        holders.add(who)
        // Only the latest view is tracked; an earlier view keeps whatever flag it last got.
        this.view = view
        apply()
    }

    /** Lets go of [who], right away or after [graceMs] if that is positive. */
    fun release(who: Any, graceMs: Long = 0) {
        main.removeCallbacksAndMessages(who)
        if (graceMs <= 0) {
            holders.remove(who)
            apply()
            return
        }
        // Posted with who as token, so a later hold or release can cancel it.
        main.postAtTime(
            {
                holders.remove(who)
                apply()
            },
            who,
            SystemClock.uptimeMillis() + graceMs
        )
    }

    /** Keeps the screen on through the last held view while any holder remains. */
    private fun apply() {
        // Does nothing until some view has been held.
        view?.keepScreenOn = holders.isNotEmpty()
    }
}
