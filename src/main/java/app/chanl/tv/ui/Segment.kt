package app.chanl.tv.ui

/**
 * One of [count] equal divisions of a clip. [startMs] gives where this segment begins in a clip
 * of the given length: `index/count` of the way in.
 */
data class Segment(val index: Int, val count: Int) {
    /**
     * Multiplies first so integer division keeps precision: 10_000 ms, index 1 of 3 gives 3_333.
     */
    fun startMs(durationMs: Long): Long = durationMs * index / count
}
