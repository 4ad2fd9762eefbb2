/*
 * Three banner options for channels, each paired with a label string.
 */
package app.chanl.tv.data

enum class Banners(val label: String) {
    SELECTED("Selected channel"),
    EVERY("Every channel"),
    OFF("Off")
}
