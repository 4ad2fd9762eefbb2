package app.chanl.tv.streams

import kotlinx.serialization.Serializable

/** One entry of an addon's `streams` answer; every field may be missing. */
@Serializable
internal data class RawStream(
    val name: String? = null,
    val title: String? = null,
    val description: String? = null,
    val url: String? = null,
    val infoHash: String? = null,
    val fileIdx: Int? = null,
    val behaviorHints: RawHints? = null,
)
