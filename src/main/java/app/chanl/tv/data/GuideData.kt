package app.chanl.tv.data

import kotlinx.serialization.Serializable

/** Top-level guide blob. */
@Serializable
data class GuideData(
    val generatedAt: String,
    val timezone: String,
    val channels: List<GuideChannel>,
)
