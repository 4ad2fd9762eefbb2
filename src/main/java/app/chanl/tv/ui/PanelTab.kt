package app.chanl.tv.ui

/** Tabs across the top of the side panel. */
enum class PanelTab(val label: String) {
    /**
     * Labels are literal strings rather than resource lookups.
     */
    OPTIONS("Options"), AUDIO("Audio"), SUBTITLES("Subtitles"), SOURCES("Sources")
}
