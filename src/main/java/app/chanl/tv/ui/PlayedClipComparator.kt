package app.chanl.tv.ui

import app.chanl.tv.data.Clip

import kotlin.comparisons.compareValues

/**
 * Elements must be Clips or the cast throws. A clip counts as played when one in played has equal
 * v and a.
 */
class PlayedClipComparator<T>(private val played: List<Clip>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val ac = a as Clip; val bc = b as Clip
        val ap = played.any { it.v == ac.v && it.a == ac.a }
        val bp = played.any { it.v == bc.v && it.a == bc.a }
        // false sorts before true, so unplayed clips come first.
        return compareValues(ap, bp)
    }
}
