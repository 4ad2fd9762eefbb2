/*
 * Immutable record; id, version, description and logo may be null, the rest may not.
 */
package app.chanl.tv.ui

internal data class Entry(
    val id: String?,
    val name: String,
    val version: String?,
    val description: String?,
    val logo: String?,
    val provides: List<String>,
    val types: List<String>,
    val enabled: Boolean,
    val loaded: Boolean,
)
