package app.chanl.tv.streams

// A resolved video, in one of two shapes:
//  - DASH: [videos] + [audio] by itag;
//  - progressive [fallback]: a single muxed video+audio stream.
data class YtStream(
    val videos: List<YtFormat>,    // offered video streams (empty for a fallback)
    val audio: YtFormat?,           // audio stream, if any
    val durationS: Long,
    val fallback: YtFormat?,        // progressive video+audio muxed stream, if any
) {
    /**
     * Takes the first offered video's height, then the fallback's, and is 0 when neither exists.
     */
    val height: Int get() = videos.firstOrNull()?.height ?: fallback?.height ?: 0
    /**
     * Searches videos, then audio, then fallback, so if an itag appears in more than one, the
     * earliest match wins.
     */
    fun format(itag: Int): YtFormat? = videos.firstOrNull { it.itag == itag }
        ?: audio?.takeIf { it.itag == itag }
        ?: fallback?.takeIf { it.itag == itag }
}
