package app.chanl.tv.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing JSON keys take these values.
 */
@Serializable
data class BugPlace(
    /** Anchor code; defaults to "tl". */
    val anchor: String = "tl",
    val padX: Float = 3.3f,
    val padY: Float = 5.0f,
    val w: Float = 16.0f
)
