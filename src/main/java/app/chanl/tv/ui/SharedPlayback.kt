package app.chanl.tv.ui

import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer

import app.chanl.tv.streams.Picks
import app.chanl.tv.streams.Stream
import app.chanl.tv.streams.StreamParser

import java.util.concurrent.ConcurrentHashMap

/**
 * Playback state shared across screens: what the player was last tuned to, and which stream each id picked.
 */
object SharedPlayback {
    /** What the player was tuned to for a programme entry, with the candidates it resolved. */
    @Volatile
    var tuned: Tuned? = null

    /** A break's tune, same reasoning as [tuned]. */
    @Volatile
    var tunedBreak: TunedBreak? = null

    /**
     * The live feed's tune, checked by [liveMatches].
     */
    @Volatile
    var tunedLive: TunedLive? = null

    var framed: MediaItem? = null

    /** Id → the stream picked for it last time. */
    val picked = ConcurrentHashMap<String, Stream>()

    /**
     * Replaceable as a whole; volatile so other threads see the new instance.
     */
    @Volatile
    var picks = Picks()

    /** Narrow the candidates to the programme's own title (default on); snapshot state, so composition follows it. */
    var titleMatch: Boolean by mutableStateOf(true)

    /**
     * Orders [streams] for [id]: a remembered pick goes first; otherwise the candidates are banded by how
     * well they fit [title].
     */
    fun withPick(id: String?, streams: List<Stream>, title: String? = null): List<Stream> {
        // A remembered pick skips title banding. The entry in [streams] with the same key is
        // preferred, and if none has it the remembered stream still goes first.
        id?.let { picked[it] }?.let { remembered ->
            val match = streams.firstOrNull { it.key == remembered.key } ?: remembered
            return listOf(match) + streams.filterNot { it.key == match.key }
        }
        // Three bands: title matches, then releases with no parsed title or a matching one, then other
        // programmes. The stored pick order applies to the first band that isn't empty.
        val (matched, rest) = if (titleMatch && !title.isNullOrBlank()) streams.partition { StreamParser.titleMatches(title, it) }
        else emptyList<Stream>() to streams
        // With no title, every stream lands in one band, still ordered by [picks].
        val (compatible, foreign) = if (title.isNullOrBlank()) emptyList<Stream>() to rest
        else rest.partition { StreamParser.releaseTitle(it.releaseName) == null || StreamParser.titleMatches(title, it) }
        val bands = listOf(matched, compatible, foreign).filter { it.isNotEmpty() }
        // Only the first band is reordered and later bands keep their input order. With matched
        // empty, compatible [a, b] and foreign [c], this gives order(id, [a, b]) + [c]. No streams
        // gives an empty list.
        return bands.firstOrNull()
            ?.let { picks.order(id, it) + bands.drop(1).flatten() }
            .orEmpty()
    }

    fun pick(id: String, s: Stream) {
        picked[id] = s
        picks.pick(id, s)
        Log.i("chanl-streams", "$id picked: ${s.addonName}: ${s.releaseName}")
    }

    fun failed(id: String?, s: Stream?) {
        if (id != null && s != null) {
            // Forgets the remembered pick only when it is the stream that failed; returning null
            // removes the entry.
            picked.computeIfPresent(id) { _, p -> if (p.key == s.key) null else p }
            picks.failed(id, s)
        }
    }

    /** Persists a [titleMatch] change; does nothing until replaced. */
    var saveTitleMatch: (Boolean) -> Unit = {}

    /** Has the player been started for this channel's feed and not been yanked by an error? */
    fun liveMatches(player: ExoPlayer, channel: Int, feedId: String?): Boolean {
        // Read the volatile field once so every check sees the same tune.
        val t = tunedLive
        return t != null && t.channel == channel && t.feedId == feedId &&
                player.currentMediaItem != null && player.playerError == null
    }

    /** The break tune, if it is for this channel and entry and the player still holds it without an error. */
    fun breakMatches(player: ExoPlayer, channel: Int, entryStart: String?): TunedBreak? {
        val t = tunedBreak
        return t?.takeIf {
            it.channel == channel && it.entryStart == entryStart &&
                    player.currentMediaItem != null && player.playerError == null
        }
    }

    /** Has the player been started for this channel and not been yanked by an error? */
    fun matches(player: ExoPlayer, channel: Int, entryStart: String?): Tuned? {
        val t = tuned
        return t?.takeIf {
            it.channel == channel && it.entryStart == entryStart &&
                    it.candidates.isNotEmpty() && player.currentMediaItem != null && player.playerError == null
        }
    }
}
