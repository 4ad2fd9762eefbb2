package app.chanl.tv.streams

/** An external subtitle: its URL, language and source. */
data class ExternalSubtitle(val url: String, val language: String, val source: String)
