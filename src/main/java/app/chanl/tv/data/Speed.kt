package app.chanl.tv.data

/** How fast the reveal runs; [factor] is ms per reveal unit (4000 units). */
enum class Speed(val label: String, val factor: Float) {
    SLOW("Slow", 1.5f),
    NORMAL("Normal", 1f),
    FAST("Fast", 0.5f),
}
