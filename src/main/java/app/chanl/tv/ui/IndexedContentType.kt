package app.chanl.tv.ui

class IndexedContentType(private val items: List<Any>) : (Int) -> Any? {
    /**
     * The lookup only checks bounds; returning null gives every item one shared content type.
     */
    override fun invoke(index: Int): Any? { items[index]; return null }
}
