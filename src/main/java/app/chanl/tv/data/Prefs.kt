/*
 * Maps the app's settings and a few standalone values to keys in the private "chanl"
 * SharedPreferences file. settings() rebuilds an AppSettings from separate keys and fills in a
 * default for each missing one. save() writes every field back under the same keys, so a key added
 * to one must be added to the other. Enums are stored by constant name and read back through
 * enumPref, and favorites are stored as a string set. The picks JSON, title matching and update
 * snooze each have their own getter and saver.
 */
package app.chanl.tv.data

import android.content.Context

/** Settings in SharedPreferences. */
class Prefs(context: Context) {
    /**
     * PrefsLookStore opens the same file name, so keys here must not collide with its "looks" key.
     */
    private val sp = context.getSharedPreferences("chanl", Context.MODE_PRIVATE)

    /**
     * Each key is read on its own, so a partly written or older file still yields a complete
     * AppSettings; for example, a file with no "reveal" key gives Reveal.CASCADE.
     */
    fun settings(): AppSettings {
        return AppSettings(
            rowArt = enumPref("rowArt", RowArt.SELECTED),
            heroArt = sp.getBoolean("heroArt", true),
            heroArtStrength = enumPref("heroArtStrength", Strength.MEDIUM),
            banners = enumPref("banners", Banners.SELECTED),
            bannerArt = sp.getBoolean("bannerArt", true),
            rowArtStrength = enumPref("rowArtStrength", Strength.MEDIUM),
            reveal = enumPref("reveal", Reveal.CASCADE),
            revealSpeed = enumPref("revealSpeed", Speed.NORMAL),
            animateFlipping = sp.getBoolean("animateFlipping", false),
            livePreview = sp.getBoolean("livePreview", true),
            previewSound = sp.getBoolean("previewSound", false),
            episodeStill = sp.getBoolean("episodeStill", true),
            guideEpisodes = sp.getBoolean("guideEpisodes", true),
            clock24h = sp.getBoolean("clock24h", false),
            screenEdges = enumPref("screenEdges", ScreenEdges.SMALL),
            dualScreen = sp.getBoolean("dualScreen", true),
            skin = sp.getString("skin", null) ?: "chanl",
            look = Look(
                main = sp.getString("lookMain", null) ?: Look.DEFAULT_MAIN,
                accent = sp.getString("lookAccent", null),
                now = sp.getString("lookNow", null),
                pole = sp.getString("lookPole", null),
            ),
            tuneFromStart = sp.getBoolean("tuneFromStart", false),
            subtitles = sp.getBoolean("subtitles", false),
            englishAudio = sp.getBoolean("englishAudio", true),
            maxQuality = enumPref("maxQuality", MaxQuality.FHD),
            cachedOnly = sp.getBoolean("cachedOnly", true),
            englishFirst = sp.getBoolean("englishFirst", true),
            h264First = sp.getBoolean("h264First", true),
            // Values outside the size tiers fall back to 0 (no limit).
            maxSizeGb = sp.getInt("maxSizeGb", 0).let { if (it in sizeLimits) it else 0 },
        )
    }

    /**
     * All keys go into one editor, and apply() commits them together: memory is updated at once
     * and disk in the background. Null look colors are passed to putString, which removes the key,
     * so settings() reads them back as null.
     */
    fun save(s: AppSettings) {
        sp.edit()
            .putString("rowArt", s.rowArt.name)
            .putBoolean("heroArt", s.heroArt)
            .putString("heroArtStrength", s.heroArtStrength.name)
            .putString("banners", s.banners.name)
            .putBoolean("bannerArt", s.bannerArt)
            .putString("rowArtStrength", s.rowArtStrength.name)
            .putString("reveal", s.reveal.name)
            .putString("revealSpeed", s.revealSpeed.name)
            .putBoolean("animateFlipping", s.animateFlipping)
            .putBoolean("livePreview", s.livePreview)
            .putBoolean("previewSound", s.previewSound)
            .putBoolean("episodeStill", s.episodeStill)
            .putBoolean("guideEpisodes", s.guideEpisodes)
            .putBoolean("clock24h", s.clock24h)
            .putString("screenEdges", s.screenEdges.name)
            .putBoolean("dualScreen", s.dualScreen)
            .putString("skin", s.skin)
            .putString("lookMain", s.look.main)
            .putString("lookAccent", s.look.accent)
            .putString("lookNow", s.look.now)
            .putString("lookPole", s.look.pole)
            .putBoolean("tuneFromStart", s.tuneFromStart)
            .putBoolean("subtitles", s.subtitles)
            .putBoolean("englishAudio", s.englishAudio)
            .putString("maxQuality", s.maxQuality.name)
            .putBoolean("cachedOnly", s.cachedOnly)
            .putBoolean("englishFirst", s.englishFirst)
            .putBoolean("h264First", s.h264First)
            .putInt("maxSizeGb", s.maxSizeGb)
            .apply()
    }

    /** Reads an enum stored by name; missing or unknown values give [default]. */
    private inline fun <reified E : Enum<E>> enumPref(key: String, default: E): E =
        try {
            // A missing key becomes the empty string, which no constant matches, so enumValueOf
            // throws and the catch returns the default. A stored name that no longer matches any
            // constant falls back the same way.
            enumValueOf<E>(sp.getString(key, null) ?: "")
        } catch (_: Throwable) {
            default
        }

    /**
     * SharedPreferences holds only string sets, so numbers are stored as text. Entries that don't
     * parse as Int are dropped, and a missing key gives an empty set.
     */
    fun favorites(): Set<Int> =
        sp.getStringSet("favorites", emptySet())!!.mapNotNull { it.toIntOrNull() }.toSet()

    fun saveFavorites(numbers: Set<Int>) {
        sp.edit().putStringSet("favorites", numbers.map { it.toString() }.toSet()).apply()
    }

    /** Saved picks JSON, or null if none has been saved. */
    fun picks(): String? = sp.getString("picks", null)

    fun savePicks(json: String) {
        sp.edit().putString("picks", json).apply()
    }

    /** Whether title matching is on. Default on. */
    fun titleMatch(): Boolean = sp.getBoolean("titleMatch", true)

    fun saveTitleMatch(on: Boolean) {
        sp.edit().putBoolean("titleMatch", on).apply()
    }

    /** (version code, time) of the last "Later" on the update prompt. */
    fun updateSnooze(): Pair<Int, Long> = sp.getInt("updateLaterCode", 0) to sp.getLong("updateLaterAt", 0L)

    /**
     * Records both the version code and the current epoch milliseconds; until this is first
     * called, updateSnooze returns (0, 0).
     */
    fun snoozeUpdate(versionCode: Int) {
        sp.edit().putInt("updateLaterCode", versionCode).putLong("updateLaterAt", System.currentTimeMillis()).apply()
    }
}

/** The size-limit tiers in GB, 0 (no limit) first. */
val sizeLimits = listOf(0, 20, 8, 4)
