package app.chanl.tv.ui

/** A tuned live feed on a channel. */
data class TunedLive(val channel: Int, val feedId: String)
