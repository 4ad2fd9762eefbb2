package app.chanl.tv.streams

import kotlinx.serialization.Serializable

/** Subtitle entry; every field is optional. */
@Serializable
data class RawSubtitle(
    val id: String? = null,
    val url: String? = null,
    val lang: String? = null,
)
