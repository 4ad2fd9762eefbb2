package app.chanl.tv.ui

/**
 * Picture watchdog for a playing program. Time comes from the injected [clock];
 * [check] is polled with the bytes received so far and says when a dark source
 * should be recovered.
 */
class DeadAirWatch(
    private val clock: () -> Long = System::currentTimeMillis,
    private val cardMs: Long = CARD_MS,
    private val nextMs: Long = 12_000,
    private val silentMs: Long = 4_000,
    private val capMs: Long = 45_000,
) {
    private var sourceAt = 0L          // start of this source's patience interval
    private var darkAt: Long? = null   // since when the screen is dark; null = not dark
    private var dataAt = 0L            // last time the received byte count changed
    private var bytes = -1L            // last seen byte count; -1 before any poll
    /** A picture was shown for this source. */
    var hadPicture = false
        private set

    /** Dark for at least [cardMs]: the card is due. */
    val card get() = darkAt?.let { clock() - it >= cardMs } == true
    /** No bytes moved for [silentMs]. */
    val silent get() = clock() - dataAt >= silentMs
    /** A fresh source mounted; [showing] says whether it already shows a picture.
     *  A screen that was already dark keeps its dark time. */
    fun source(showing: Boolean = false) {
        sourceAt = clock()
        dataAt = sourceAt
        hadPicture = showing
        // A dark screen keeps its earlier start, e.g. dark since 1000 with a new source at 5000
        // means the card still counts from 1000.
        darkAt = if (showing) null else darkAt ?: sourceAt
    }
    /** A frame rendered: the screen is no longer dark. */
    fun frame() {
        hadPicture = true
        darkAt = null
    }
    /** Ready: clears the dark state if this source has had a picture. */
    fun ready() {
        // Ready alone never clears darkness for a source that has shown no picture.
        if (hadPicture) darkAt = null
    }
    /** Buffering: start counting dark time unless already counting. */
    fun waiting() {
        // Keeps the earliest dark time, so repeated buffering does not delay the card.
        darkAt = darkAt ?: clock()
    }
    /** Playback switched off: clears the dark and picture state. */
    fun off() {
        darkAt = null
        hadPicture = false
    }

    /**
     * One poll. [received] is total bytes received. True = recover the source: it is
     * dark and has had no picture, and either [nextMs] passed with no data for
     * [silentMs], or [capMs] passed regardless. The interval restarts on each true.
     */
    fun check(received: Long, nextMs: Long = this.nextMs): Boolean {
        // The first poll always counts as movement, because bytes starts at -1.
        val moved = received != bytes
        if (moved) {
            bytes = received
            dataAt = clock()
        }
        // Once this source has shown a picture, it is never recovered, even if it is dark again.
        val dark = darkAt != null && !hadPicture
        if (!dark) return false
        val age = clock() - sourceAt
        // With defaults, it recovers at 12 s if no bytes arrived for 4 s, otherwise at 45 s while
        // data still trickles in.
        if ((age >= nextMs && silent) || age >= capMs) {
            // Only the interval restarts; darkAt stays, so the card remains due.
            sourceAt = clock()
            return true
        }
        return false
    }

    companion object {
        const val CARD_MS = 6_000L
    }
}
