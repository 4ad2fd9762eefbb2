package app.chanl.tv.data

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * One block in a channel's guide.
 */
@Serializable
data class GuideEntry(
    val start: String, // ISO-8601 instant
    val end: String, // ISO-8601 instant
    val kind: String, // e.g. "program"
    val label: String = "", // fallback for the heading

    val id: String? = null,
    val type: String? = null,
    val title: String? = null,
    val show: String? = null,
    val season: Int? = null,
    val episode: Int? = null,
    val year: Int? = null,
    val overview: String? = null,
    val genres: List<String>? = null,
    val image: String? = null,
    val backdrop: String? = null,
    val clips: List<Clip>? = null,

    val feedId: String? = null,
    val blockId: String? = null,
    val offset: Double = 0.0, // seconds; see playFromMs
) {
    /**
     * Parsed on first read, not on construction, so a malformed or offset-less string throws
     * DateTimeParseException only here; the result is cached after that.
     */
    val startMs: Long by lazy { Instant.parse(start).toEpochMilli() }
    /**
     * Same lazy parse and failure point as startMs, for the end instant.
     */
    val endMs: Long by lazy { Instant.parse(end).toEpochMilli() }
    /**
     * Seconds to milliseconds, with the fraction truncated toward zero: 12.3456 gives 12345.
     */
    val playFromMs: Long get() = (offset * 1000).toLong()

    /** True for a program that comes with a non-empty list of clips. */
    val isYouTube: Boolean get() = kind == "program" && !clips.isNullOrEmpty()

    /** True for a program with an id and a type that has no clips. */
    val streamed: Boolean get() = kind == "program" && id != null && type != null && !isYouTube

    /** The name to show for this block: the show, else the title, else the label. */
    val heading: String get() = show ?: title ?: label

    /** Season/episode code (e.g. "S1 E2"), or null when either number is missing. */
    val episodeCode: String? get() = if (season != null && episode != null)
        "S$season E$episode" else null
}
