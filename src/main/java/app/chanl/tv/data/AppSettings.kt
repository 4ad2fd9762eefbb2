package app.chanl.tv.data

import app.chanl.tv.streams.StreamPrefs

/** The app's settings. */
data class AppSettings(
    val rowArt: RowArt = RowArt.SELECTED,
    val heroArt: Boolean = true,
    val heroArtStrength: Strength = Strength.MEDIUM,
    val banners: Banners = Banners.SELECTED,
    val bannerArt: Boolean = true,
    val rowArtStrength: Strength = Strength.MEDIUM,
    val reveal: Reveal = Reveal.CASCADE,
    val revealSpeed: Speed = Speed.NORMAL,
    val animateFlipping: Boolean = false,
    val livePreview: Boolean = true,
    val previewSound: Boolean = false,
    val episodeStill: Boolean = true,
    val guideEpisodes: Boolean = true,
    val clock24h: Boolean = false,
    val screenEdges: ScreenEdges = ScreenEdges.SMALL,
    val dualScreen: Boolean = true,

    val skin: String = "chanl",
    val look: Look = Look(Look.DEFAULT_MAIN),

    val tuneFromStart: Boolean = false,
    val subtitles: Boolean = false,
    val englishAudio: Boolean = true,

    // ── Stream preferences ────
    val maxQuality: MaxQuality = MaxQuality.FHD,
    val cachedOnly: Boolean = true,
    val englishFirst: Boolean = true,
    val h264First: Boolean = true,
    val maxSizeGb: Int = 0, // 0 or less = no cap
) {
    /** Distil the settings the engine reads into stream preferences. */
    fun streamPrefs(): StreamPrefs = StreamPrefs(
        qualityOrder = maxQuality.order,
        cachedOnly = cachedOnly,
        codecOrder = if (h264First) StreamPrefs().codecOrder else emptyList(),
        maxSizeGb = if (maxSizeGb > 0) maxSizeGb.toDouble() else null,
        allowForeign = !englishFirst,
    )
}
