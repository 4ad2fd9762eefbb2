package app.chanl.tv.data

/** One cell of a channel's timeline: [entry] drawn from [startMs] to [endMs]. */
data class TimelineCell(val entry: GuideEntry, val startMs: Long, val endMs: Long)
