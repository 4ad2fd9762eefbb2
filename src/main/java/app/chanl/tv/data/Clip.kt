package app.chanl.tv.data

import kotlinx.serialization.Serializable

/**
 * A clip is a segment of a video, stored under short keys in the guide JSON.
 */
@Serializable
data class Clip(
    /** Video ID. */
    val v: String,
    /** Clip length in seconds (Double to preserve fractional seconds). */
    val s: Double,
    /** Start offset in seconds; defaults to 0.0. */
    val a: Double = 0.0,
) {
    /**
     * Conversion to Long truncates toward zero, so 0.0015 s becomes 1 ms.
     */
    val lengthMs: Long get() = (s * 1000).toLong()
    val startMs: Long get() = (a * 1000).toLong()
}
