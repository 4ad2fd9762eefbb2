package app.chanl.tv.streams

/**
 * Result of resolving streams: the chosen streams, the collected errors and the names that were asked.
 */
data class Resolution(
    val streams: List<Stream>,
    val errors: List<String>,
    val asked: List<String>,
    // Every gathered candidate.
    val all: List<Stream> = emptyList(),
)
