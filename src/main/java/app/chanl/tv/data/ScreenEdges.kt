package app.chanl.tv.data

/** How far the app stays from the TV edge. [margin] is the fraction of each side left as gap;
 * [TV] has no margin and means a 16:9 window. */
enum class ScreenEdges(val label: String, val margin: Float?) {
    FULL("Edge to edge", 0f),
    /**
     * 0.03 leaves a 3% gap per side, so 94% of the width remains.
     */
    SMALL("Small margin", 0.03f),
    LARGE("Large margin", 0.07f),
    TV("16:9", null),
}
