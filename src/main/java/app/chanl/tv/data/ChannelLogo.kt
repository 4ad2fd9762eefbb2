package app.chanl.tv.data

import kotlinx.serialization.Serializable

/** The channel logo overlay; `x` and `y` are optional positions, `w` and `opacity`
 * fall back to their defaults when absent. */
@Serializable
data class ChannelLogo(
    val url: String? = null,
    val x: Float? = null,
    val y: Float? = null,
    val w: Float = 16f,
    val opacity: Float = 0.8f,
)
