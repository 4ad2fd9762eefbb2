package app.chanl.tv.data

/** Which rows show their row image. */
enum class RowArt(val label: String) { SELECTED("Selected row"), EVERY_ROW("Every row"), OFF("Off") }
