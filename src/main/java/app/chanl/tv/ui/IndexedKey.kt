package app.chanl.tv.ui

/** Maps an item index to its key via [key]. */
class IndexedKey(private val key: (Int, Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    /**
     * Throws when index is outside items; key receives both the index and its item.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
