package app.chanl.tv.ui

/** A tuned break: its channel, the entry start and a height. */
data class TunedBreak(val channel: Int, val entryStart: String, val height: Int)
