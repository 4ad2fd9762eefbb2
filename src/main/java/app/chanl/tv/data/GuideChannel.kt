/*
 * Holds one channel's guide data, including its programme entries, as an immutable serializable
 * value.
 */
package app.chanl.tv.data

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing when decoding; number, name, type and entries must always be
 * present.
 */
@Serializable
data class GuideChannel(
    val number: Int,
    val name: String,
    val type: String,
    val cover: String? = null,
    val color: String? = null,
    val logo: ChannelLogo? = null,
    val screenBug: ScreenBug? = null,
    val audioLanguage: String? = null,
    val subtitleLanguage: String? = null,
    val breaks: ChannelBreaks = ChannelBreaks(),
    val entries: List<GuideEntry>
)
