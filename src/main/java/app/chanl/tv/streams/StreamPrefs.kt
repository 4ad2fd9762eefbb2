/*
 * Holds stream-selection settings as an immutable value with defaults, so any subset of fields can
 * be set by name.
 */
package app.chanl.tv.streams

/**
 * As a data class, equals and copy cover all eight fields, so copy(cachedOnly = false) keeps every
 * other value unchanged.
 */
data class StreamPrefs(
    val qualityOrder: List<Int> = listOf(1080, 720, 2160, 576, 480, 360, 0),
    val cachedOnly: Boolean = true,
    val codecOrder: List<Codec?> = listOf(Codec.H264, null, Codec.OTHER, Codec.AV1, Codec.HEVC),
    val maxSizeGb: Double? = null,
    val allowForeign: Boolean = false,
    val language: String? = null,
    val subtitleLanguage: String? = null,
    val episode: Boolean = false,
)
