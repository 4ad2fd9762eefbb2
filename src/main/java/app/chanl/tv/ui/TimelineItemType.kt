package app.chanl.tv.ui

/** Content type for the timeline list: none. */
private class TimelineItemType(private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        @Suppress("UNUSED_EXPRESSION") items[i] // bounds check only
        // Null matches the lazy list default, so all items share one type.
        return null
    }
}
