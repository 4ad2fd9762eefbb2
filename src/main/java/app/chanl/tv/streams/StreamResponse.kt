package app.chanl.tv.streams

import kotlinx.serialization.Serializable

/** Response wrapper: `{"streams":[{...}, ...]}`. */
@Serializable
internal data class StreamResponse(
    val streams: List<RawStream> = emptyList(),
)
