package app.chanl.tv.ui

/** A named group of [items] with a subtitle and an optional footnote. */
private class Section(val name: String, val sub: String, val items: List<Item>, val footnote: String? = null)
