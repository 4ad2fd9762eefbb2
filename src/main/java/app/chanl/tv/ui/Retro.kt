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
    val Sky = Color(0xFF0061FE)
    val Cut = Color(0xFFFEF200)
    val Paper = Color(0xFFF1F2EF)
    val Ink = Color(0xFF12142A)
    val Red = Color(0xFFFF1F1F)
    val Green = Color(0xFF00E05A)
    val Magenta = Color(0xFFFF2BD0)
    val Cyan = Color(0xFF00E8FF)
    val Pink = Color(0xFFEC1692)
    val Peach = Color(0xFFF59A7A)
    val Wire = Color(0xFFEEF23A)

    /**
     * Held in Compose state, so anything that reads a token recomposes when the palette changes.
     */
    var palette by mutableStateOf(Looks.palette(Look("royal")))

    // Named accessors for the current palette's tokens.
    val Accent get() = palette.acc
    val Navy get() = palette.accOn
    val Hi get() = palette.hi
    val Tx get() = palette.tx
    val On get() = palette.on
    val On2 get() = palette.on2
    val Deep get() = palette.deep
    val DeepOn get() = palette.deepOn
    /**
     * The deep token at 92% opacity.
     */
    val Panel get() = palette.deep.copy(alpha = 0.92f)
    val Grid get() = palette.grid
    val Grid2 get() = palette.grid2
    val GridOn get() = palette.gridOn
    val Rule get() = palette.rule
    val Mut get() = palette.mut
    val Strip get() = palette.strip
    val StripOn get() = palette.stripOn
    val Now get() = palette.now
    val NowEdge get() = palette.nowEdge
    /**
     * Fixed, unlike the palette tokens around it.
     */
    val Muted = Color(0xFFE8EFFF)
    val Background get() = palette.surf
    val Pole get() = palette.pole

    val White = Color.White
    /** Translucent white wash for row stripes. */
    val RowStripe = Color(0x12FFFFFF)
    /**
     * Aliases: Live and LiveOutline are Red, Behind is Peach.
     */
    val Live = Red
    val LiveOutline = Live
    val Behind = Peach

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
        "live" -> Live; "loop" -> Cyan; "archive" -> Peach; else -> Pink
    }

    /** What kind of channel a card is, in words. */
    fun typeLabel(type: String): String = when (type) {
        "live" -> "Live feed"; "loop" -> "Loop"; "archive" -> "Archive"; else -> "Block"
    }
}
