package app.chanl.tv.ui

/**
 * Where focus sits on the settings page; the key handler switches on it.
 */
internal enum class SettingsZone {
    /** The section rail: pick which group of rows to edit. */
    SECTIONS,

    /** One section's rows: what left and right step. */
    ITEMS,
}
