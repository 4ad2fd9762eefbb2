package app.chanl.tv.data

import kotlinx.serialization.Serializable

/** Settings for fitting breaks; every field is optional in JSON and falls back to its default. */
@Serializable
data class BreakFit(
    val mode: String = "short",
    val min: Double = 5.0,
    val max: Double = 15.0,
    val pick: String = "longest",
    val remainder: String = "cut",
)
