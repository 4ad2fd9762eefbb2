/*
 * Holds a decoded subtitle list, which is empty when the field is absent.
 */
package app.chanl.tv.streams

import kotlinx.serialization.Serializable

@Serializable
data class SubtitleResponse(
    val subtitles: List<RawSubtitle> = emptyList(),
)
