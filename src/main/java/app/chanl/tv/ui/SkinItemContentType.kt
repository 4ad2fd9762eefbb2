package app.chanl.tv.ui

private class SkinItemContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // Reading items[i] throws for a bad index. Every item gets the same null content type.
        items[i]
        return null
    }
}
