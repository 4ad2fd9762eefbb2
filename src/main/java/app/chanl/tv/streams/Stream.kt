package app.chanl.tv.streams

// One playable stream candidate.
data class Stream(
    val addonName: String,
    val rank: Int,
    val playableUrl: String?,        // URL when the stream is directly playable
    val infoHash: String?,
    val fileIdx: Int?,
    val quality: Int,                // vertical resolution; 0 = unknown
    val cached: Boolean?,            // TorBox cache state (null = unknown)
    val sizeBytes: Long?,
    val codec: Codec?,
    val foreign: Boolean,            // foreign-language release
    val multiEpisode: Boolean = false,
    val releaseName: String?,
    val headers: Map<String, String>, // request headers used to play playableUrl
    val text: String = "",           // full descriptor text
) {
    // Label such as "1080p · addon · TorBox cached".
    val summary: String get() =
        listOfNotNull(if (quality > 0) "${quality}p" else null, addonName,
            when (cached) { true -> "TorBox cached"; false -> "not cached"; null -> null })
            .joinToString(" \u00b7 ")
    // Identity key built from addon, info hash, file index and release name.
    val key: String get() = "$addonName|${infoHash ?: ""}|${fileIdx ?: ""}|${releaseName ?: ""}"
}
