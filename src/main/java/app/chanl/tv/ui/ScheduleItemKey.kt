package app.chanl.tv.ui

import app.chanl.tv.data.GuideEntry

/**
 * Adapts a per-entry key function to the index-only key lambda.
 */
class ScheduleItemKey(
    private val key: (Int, GuideEntry) -> Any,
    private val items: List<GuideEntry>,
) : (Int) -> Any {
    /**
     * An index outside the list throws.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
