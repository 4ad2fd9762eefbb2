package app.chanl.tv.streams

/**
 * Any failure, a null title included, yields an empty list instead of throwing.
 */
internal suspend fun nearStreamsTitleMatch(
    resolver: StreamResolver,
    type: String,
    n: String,
    language: String,
    subtitles: String,
    title: String?,
): List<Stream> = runCatching {
    resolver.lookup(type, n, language, subtitles).full.await().streams
        .filter { StreamParser.titleMatches(title!!, it) }
}.getOrElse { emptyList() }
