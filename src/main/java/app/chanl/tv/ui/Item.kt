package app.chanl.tv.ui

import app.chanl.tv.data.AppSettings

/** One row in a settings menu. */
private sealed interface Item {
    /**
     * Sealed, so a when over rows must cover Choice, Link, Action and Info; every kind carries
     * name and help.
     */
    val name: String
    val help: String

    /** A value picked from [choices]. [pick] maps a chosen index to the new settings. */
    data class Choice(
        override val name: String,
        override val help: String,
        val choices: List<String>,
        val current: Int,
        val pick: (Int) -> AppSettings
    ) : Item

    /** Shows [value] and runs [run] when chosen. */
    data class Link(
        override val name: String,
        override val help: String,
        val value: String,
        val run: () -> Unit
    ) : Item

    /** Fires [run]; [action] describes what it does. */
    data class Action(
        override val name: String,
        override val help: String,
        val action: String,
        val run: () -> Unit
    ) : Item

    /** Read-only status. */
    data class Info(
        override val name: String,
        override val help: String
    ) : Item
}
