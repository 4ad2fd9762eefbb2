package app.chanl.tv.data

/** How rows animate in. */
enum class Reveal(val label: String) {
    /**
     * Each label is the readable text for its choice.
     */
    CASCADE("One after another"),
    TOGETHER("All at once"),
    NONE("No animation"),
}
