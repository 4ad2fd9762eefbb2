/*
 * Groups external subtitles by their language string, for Kotlin Grouping operations like
 * eachCount or fold.
 */
package app.chanl.tv.streams

import kotlin.collections.Grouping

internal class SubtitleLanguageGrouping(
    private val source: Iterable<ExternalSubtitle>
) : Grouping<ExternalSubtitle, String> {
    /**
     * Language strings are matched exactly, so differently spelled codes form separate groups.
     */
    override fun keyOf(element: ExternalSubtitle): String = element.language

    override fun sourceIterator(): Iterator<ExternalSubtitle> = source.iterator()
}
