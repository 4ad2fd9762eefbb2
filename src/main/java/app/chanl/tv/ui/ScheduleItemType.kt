package app.chanl.tv.ui

import app.chanl.tv.data.GuideEntry

/** Content type lookup for the schedule rows; every row shares the same (null) type. */
class ScheduleItemType(
    private val items: List<GuideEntry>,
) : (Int) -> Any? {
    /**
     * The entry lookup still throws for an out-of-range index, though unused.
     */
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
