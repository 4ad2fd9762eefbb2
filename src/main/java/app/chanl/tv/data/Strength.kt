package app.chanl.tv.data

/** How strongly artwork shows; [factor] scales its opacity. */
enum class Strength(val label: String, val factor: Float) {
    LOW("Low", 0.6f),
    MEDIUM("Medium", 1f),
    HIGH("High", 1.6f),
}
