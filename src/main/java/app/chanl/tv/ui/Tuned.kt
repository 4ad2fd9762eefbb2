package app.chanl.tv.ui

import app.chanl.tv.data.GuideEntry
import app.chanl.tv.streams.Stream

/**
 * Tune memory: the channel, the entry tuned into, the candidate streams, the current position
 * in them, and an optional stand-in entry.
 */
data class Tuned(
    val channel: Int,
    val entryStart: String,
    val candidates: List<Stream>,
    val index: Int,
    val standIn: GuideEntry? = null,
) {
    /** Set after construction; not part of equality, hashing or copying. */
    @Volatile
    var storyStartMs: Long = 0L
}
