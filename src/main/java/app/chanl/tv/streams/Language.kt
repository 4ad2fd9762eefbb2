package app.chanl.tv.streams

/** A filterable language. */
data class Language(
    val code: String,
    val name: String,
    /** Words/phrases naming this language in stream titles. */
    val words: Regex,
    /** ISO-3166 alpha-2 regional-flag countries, for emoji-flag scoring. */
    val flags: Set<String>,
    /** Three-letter codes, for matching a plugin's `language` field. */
    val iso3: Set<String>,
    /** "Subbed" detection — subtitles in this language, not dub/dual. */
    val subs: Regex,
)
