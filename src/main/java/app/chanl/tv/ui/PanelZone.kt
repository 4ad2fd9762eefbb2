package app.chanl.tv.ui

/** Which part of the side panel the focus is in. */
enum class PanelZone { CATS, LIST, CHIPS }
