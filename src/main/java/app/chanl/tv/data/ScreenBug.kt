package app.chanl.tv.data

import java.time.Instant
import java.time.ZoneId
import kotlinx.serialization.Serializable

/** A screen bug. Absent fields take the defaults below. */
@Serializable
data class ScreenBug(
    val enabled: Boolean = true,
    val anchor: String = "tl",
    /** Inset from the left/right edge, % of screen width. */
    val padX: Float = 3.3f,
    /** Inset from the top/bottom edge, % of screen height. */
    val padY: Float = 5f,
    /** Logo width, % of screen width. */
    val w: Float = 16f,
    val opacity: Float = 0.8f,
    /** Inside the video window (isn't cropped) instead of over the full screen. */
    val safe: Boolean = false,
    /** Explicit box in percentages. */
    val box: BugPlace? = null,
    /** Zone for [images] schedules; the system default when absent or invalid. */
    val tz: String? = null,
    val images: List<BugImage> = emptyList(),
) {
    /** Where this bug lands, and whether it sits inside the video window. With a [box], 4:3 video
     * ([is43]) uses the box inside the video window; otherwise the bug lands by corner + padding
     * over the full screen. Without a [box], it lands by corner + padding as [safe] says. */
    fun placeFor(is43: Boolean): Pair<BugPlace, Boolean> {
        val place = BugPlace(anchor, padX, padY, w)
        val b = box
        if (b != null) {
            // With a box, [safe] is ignored; only 4:3 video uses the box.
            return if (is43) b to true else place to false
        }
        return place to safe
    }

    /** The image in force at [nowMs] per the [images] schedule. First match wins; equal or absent
     * times mean always; a range with `to` before `from` wraps midnight. */
    fun urlAt(nowMs: Long): String? {
        // ZoneId.of throws on a null or invalid id, so both fall back to the system zone.
        val zone = try { ZoneId.of(tz) } catch (e: Throwable) { ZoneId.systemDefault() }
        val lt = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalTime()
        // Minutes since local midnight, e.g. 13:45 gives 825; seconds are dropped.
        val now = lt.hour * 60 + lt.minute
        return images.firstOrNull { im ->
            val a = minutesOf(im.from)
            val b = minutesOf(im.to)
            // `from` is inclusive and `to` exclusive.
            if (a == null || b == null || a == b) true
            else if (a < b) now in a until b
            else now >= a || now < b
        }?.url
    }

    private fun minutesOf(s: String?): Int? {
        // Missing or non-numeric parts count as 0, so "7" means 07:00.
        val p = s?.split(":") ?: return null
        return (p.getOrNull(0)?.toIntOrNull() ?: 0) * 60 + (p.getOrNull(1)?.toIntOrNull() ?: 0)
    }
}
