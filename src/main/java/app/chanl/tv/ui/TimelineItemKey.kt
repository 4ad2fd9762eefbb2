package app.chanl.tv.ui

/** Item key for the timeline list, computed from the index and the item. */
private class TimelineItemKey(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * An out-of-range index throws from items[i] before key runs.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
