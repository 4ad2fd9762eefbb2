package app.chanl.tv.ui

private class SkinItemKey(private val key: (Int, Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * The key comes from both the index and the item. An index out of range throws.
     */
    override fun invoke(i: Int): Any? = key(i, items[i])
}
