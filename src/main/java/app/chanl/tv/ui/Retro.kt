package app.chanl.tv.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

import app.chanl.tv.data.GuideChannel
import app.chanl.tv.data.Look

/**
 * The guide's colours: fixed channel hues, and tokens read from the current [palette].
 */
object Retro {
    // Fixed colours; these do not follow the palette.
    val sky = Color(0xFF0061FE)
    val cut = Color(0xFFFEF200)
    val paper = Color(0xFFF1F2EF)
    val ink = Color(0xFF12142A)
    val red = Color(0xFFFF1F1F)
    val green = Color(0xFF00E05A)
    val magenta = Color(0xFFFF2BD0)
    val cyan = Color(0xFF00E8FF)
    val pink = Color(0xFFEC1692)
    val peach = Color(0xFFF59A7A)
    val wire = Color(0xFFEEF23A)

    /**
     * Held in Compose state, so anything that reads a token recomposes when the palette changes.
     */
    var palette by mutableStateOf(Looks.palette(Look("royal")))

    // Named accessors for the current palette's tokens.
    val accent get() = palette.acc
    val navy get() = palette.accOn
    val hi get() = palette.hi
    val tx get() = palette.tx
    val on get() = palette.on
    val on2 get() = palette.on2
    val deep get() = palette.deep
    val deepOn get() = palette.deepOn
    /**
     * The deep token at 92% opacity.
     */
    val panel get() = palette.deep.copy(alpha = 0.92f)
    val grid get() = palette.grid
    val grid2 get() = palette.grid2
    val gridOn get() = palette.gridOn
    val rule get() = palette.rule
    val mut get() = palette.mut
    val strip get() = palette.strip
    val stripOn get() = palette.stripOn
    val now get() = palette.now
    val nowEdge get() = palette.nowEdge
    /**
     * Fixed, unlike the palette tokens around it.
     */
    val muted = Color(0xFFE8EFFF)
    val background get() = palette.surf
    val pole get() = palette.pole

    val white = Color.White
    /** Translucent white wash for row stripes. */
    val rowStripe = Color(0x12FFFFFF)
    /**
     * Aliases: Live and LiveOutline are Red, Behind is Peach.
     */
    val live = red
    val liveOutline = live
    val behind = peach

    /**
     * "#1A2B3C" becomes 0xFF1A2B3C; the alpha byte is always forced to FF. Text that isn't hex
     * falls back to the type's hue.
     */
    fun channelColor(channel: GuideChannel): Color {
        // The channel's own hex colour if it parses, else the hue of its type.
        val parsed = channel.color?.removePrefix("#")
                ?.toLongOrNull(16)?.let { Color(it or 0xFF000000L) }
        return parsed ?: typeColor(channel.type)
    }

    /**
     * Any unknown type gets Pink.
     */
    fun typeColor(type: String): Color = when (type) {
        "live" -> live; "loop" -> cyan; "archive" -> peach; else -> pink
    }

    /** What kind of channel a card is, in words. */
    fun typeLabel(type: String): String = when (type) {
        "live" -> "Live feed"; "loop" -> "Loop"; "archive" -> "Archive"; else -> "Block"
    }
}
