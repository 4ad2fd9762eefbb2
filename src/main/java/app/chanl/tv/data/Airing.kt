package app.chanl.tv.data

/** A guide entry paired with its index and an offset in milliseconds. */
data class Airing(val entry: GuideEntry, val index: Int, val offsetMs: Long)
