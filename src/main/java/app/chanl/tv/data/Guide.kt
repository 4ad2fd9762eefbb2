package app.chanl.tv.data

/**
 * Pure guide + playback helpers — no Android dependencies. Entries are sorted by time,
 * so lookups are a binary search.
 */

/** Where a logical offset lands inside a normalized entry: clip index + seek (ms into clip). */
fun GuideEntry.clipAt(offsetMs: Long): Pair<Int, Long>? {
    val list = clips ?: return null
    var start = 0L
    list.forEachIndexed { i, c ->
        val end = start + c.lengthMs
        // A negative offset lands at the start of the first clip.
        if (offsetMs < end) return i to (offsetMs - start).coerceAtLeast(0L)
        start = end
    }
    // An offset at or past the summed clip lengths gives null, as do missing clips.
    return null
}

/** The segment on air at a wall-clock time, or null if the channel has no schedule there. */
fun GuideChannel.airingAt(atMs: Long): Airing? {
    var lo = 0
    var hi = entries.lastIndex
    while (lo <= hi) {
        // Entries must be sorted and must not overlap. A time in a gap between entries falls
        // through to null.
        val mid = (lo + hi) ushr 1
        val e = entries[mid]
        when {
            atMs < e.startMs -> hi = mid - 1
            atMs >= e.endMs -> lo = mid + 1
            else -> return Airing(e, mid, atMs - e.startMs)
        }
    }
    return null
}

/**
 * What a viewer is *watching*: on-air, but never a filler interlude. During one, the
 * program is the last non-filler entry before it.
 */
fun GuideChannel.programAt(atMs: Long): Airing? {
    val a = airingAt(atMs) ?: return null
    if (a.entry.kind == "filler") {
        var i = a.index - 1
        while (i >= 0) {
            val prev = entries[i]
            // The offset runs from the earlier program's start, so it can exceed that program's
            // own length.
            if (prev.kind != "filler") return Airing(prev, i, atMs - prev.startMs)
            i--
        }
    }
    // If only filler precedes it, the filler airing itself is returned.
    return a
}

/** The next actual program after the one airing (or after `atMs`), skipping interludes. */
fun GuideChannel.nextAfter(atMs: Long): GuideEntry? {
    // In a gap, this returns the next entry even if it is filler.
    val start = airingAt(atMs)?.index ?: return entries.firstOrNull { it.startMs > atMs }
    for (j in start + 1 until entries.size) {
        val e = entries[j]
        if (e.kind != "filler") return e
    }
    return null
}

/**
 * Break-fit: the ordered clips to play into a break of [ms]. Queue clips are taken whole
 * while they fit; unless the mode is "cut", pool clips within [BreakFit.min, BreakFit.max]
 * fill the rest. The leftover is bridged by one clip shortened to the remaining time,
 * unless the remainder is a card. Durations are rounded to tenths of a second.
 */
fun fitBreak(
    queue: List<Clip>,
    pool: List<Clip>,
    ms: Long,
    rules: BreakFit,
): List<Clip> {
    val out = mutableListOf<Clip>()
    // Whole tenths of a second.
    var rem = (ms / 100L) / 10.0
    var qi = 0

    fun add(c: Clip) {
        out += c
        // Re-rounding keeps float drift from leaving values like 0.0999 that fail the 0.1 checks.
        rem = Math.round((rem - c.s) * 10.0) / 10.0
    }

    // The queue is taken in order and stops at the first clip that doesn't fit.
    while (qi < queue.size && rem >= 0.1 && queue[qi].s <= rem) add(queue[qi++])

    if (rules.mode != "cut") {
        val cands = pool
            .filter { it.s >= rules.min && it.s <= rules.max }
            .let { if (rules.pick == "next") it else it.sortedByDescending { c -> c.s } }
        for (c in cands) {
            if (rem < 0.1) break
            // Skips clips whose video/start pair is already in the break.
            if (c.s <= rem &&
                out.none { it.v == c.v && it.a == c.a }
            ) {
                add(c)
            }
        }
    }

    // With a card remainder, leftover time stays unfilled.
    if (rules.mode != "cut" && rules.remainder == "card") return out

    // Bridge: the remainder, filled/cut to exactly the rest of the block.
    val filler: Clip? = if (qi < queue.size) queue[qi]
    else pool.firstOrNull { c -> out.none { it.v == c.v && it.a == c.a } }
    if (rem >= 0.1 && filler != null) out += filler.copy(s = rem)
    return out
}

/**
 * Filler clips usable as bumpers: the longest clip per video/start pair found in filler
 * entries, skipping the clips that close "Up next:" entries.
 */
fun GuideChannel.bumperPool(): List<Clip> {
    val stacked = entries.mapNotNull { e ->
        if (e.label.startsWith("Up next:")) e.clips?.lastOrNull()
        else null
    }
    val stackedSet = stacked.map { it.v to it.a }.toSet()
    val fillers = linkedMapOf<Pair<String, Double>, Clip>()
    entries.forEach { e ->
        if (e.kind != "filler") return@forEach
        (e.clips ?: emptyList()).forEach { c ->
            val k = c.v to c.a
            // The longest clip wins; on a tie the first one seen is kept.
            if (k !in stackedSet && (fillers[k]?.s ?: 0.0) < c.s)
                fillers[k] = c
        }
    }
    return fillers.values.toList()
}

/**
 * Timeline cells between [fromMs] and [toMs]: each program runs on through the filler
 * entries that follow it.
 */
fun GuideChannel.cellsIn(fromMs: Long, toMs: Long): List<TimelineCell> {
    var i = airingAt(fromMs)?.index
        ?: entries.indexOfFirst { it.endMs > fromMs }.takeIf { it >= 0 }
        ?: return emptyList()
    // Steps back so leading filler joins the program that owns it.
    while (i > 0 && entries[i].kind == "filler") i--
    val cells = mutableListOf<TimelineCell>()
    while (i < entries.size && entries[i].startMs < toMs) {
        val e = entries[i]
        if (e.kind == "filler" && cells.isNotEmpty()) {
            cells[cells.lastIndex] = cells.last().copy(endMs = e.endMs)
        } else {
            cells += TimelineCell(e, e.startMs, e.endMs)
        }
        i++
    }
    return cells.filter { it.endMs > fromMs }
}
