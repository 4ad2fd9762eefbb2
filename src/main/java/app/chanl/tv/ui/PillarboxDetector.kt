package app.chanl.tv.ui

/**
 * Detects pillarbox content (a centred picture between black bars). When the left and right bars
 * are near-black but the centre is lit, [detected] becomes true; when the bars go busy it is
 * cleared again.
 *
 * Hysteresis (two consecutive positive samples to call on, three negative to call off) keeps a
 * single mostly-dark frame from flickering the result; [reset] starts over.
 */
class PillarboxDetector {
    /** True when the frames look pillarboxed (centred, black bars). */
    var detected = false; private set
    /** True once a decision has been made since the last [reset]. */
    var decided = false; private set

    private var pos = 0
    private var neg = 0

    /** Feeds one [w]×[h] ARGB sample; returns true if [detected] changed. */
    fun sample(argb: IntArray, w: Int, h: Int): Boolean {
        // The outer eighth on each side is treated as bar; the centre skips one column next to each bar.
        val side = w / 8
        // Example: w=64 gives side=8, bars 0–7 and 56–63, centre 9–54.
        val mid = (side + 1)..(w - side - 2)
        var barMax = 0; var midSum = 0L; var midCount = 0; var midMax = 0
        for (y in 0 until h) {
            for (x in 0 until w) {
                // argb must hold at least w*h pixels, row by row.
                val l = lum(argb[y * w + x])
                if (x in 0 until side || x in (w - side) until w) {
                    if (l > barMax) barMax = l
                } else if (x in mid) {
                    midSum += l; midCount++; if (l > midMax) midMax = l
                }
            }
        }
        // midCount is zero for very narrow samples, e.g. w=3, so the division is guarded.
        val midMean = if (midCount > 0) (midSum / midCount) else 0L
        // The centre must hold a picture: either a bright enough mean or at least one lit pixel.
        val isPillar = midCount > 0 && (midMean > 30 || midMax > 60)
        val wasOn = detected
        if (barMax < 24 && isPillar) {
            pos++; neg = 0
            if (pos >= 2) { detected = true; decided = true }
        } else if (barMax > 48) {
            neg++; pos = 0
            decided = true                    // busy bars = full-frame content, so no pillarbox
            if (neg >= 3) detected = false
        }
        return detected != wasOn
    }

    /** Drops all state so sampling starts from scratch. */
    fun reset() { detected = false; decided = false; pos = 0; neg = 0 }

    private fun lum(c: Int): Int {
        val r = (c shr 16) and 0xFF; val g = (c shr 8) and 0xFF; val b = c and 0xFF
        // Rec. 601 luma weights sum to 1000, so the result stays within 0–255.
        return (r * 299 + g * 587 + b * 114) / 1000
    }
}
