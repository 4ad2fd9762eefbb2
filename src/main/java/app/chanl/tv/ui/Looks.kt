/*
 * Holds the catalogue of base color looks and the option lists for accent, now-line and bar
 * overrides, and turns a stored Look into a concrete Palette and a readable label. palette()
 * starts from the main look found by id, applies the accent, resolves the now color, then measures
 * that color's contrast against grid, grid2, acc and deep to decide on an edge color, and finally
 * resolves the pole brush. name() reads the same three override fields in the same order and
 * appends labels from the matching option lists.
 */
package app.chanl.tv.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.luminance
import app.chanl.tv.data.Look

/**
 * Color looks. A look = a MAIN base + optional ACCENT override + optional channel
 * NOW line + optional BAR pole.
 */

/** Opaque colour from a 0xRRGGBB value. */
internal fun c(hex: Long): Color = Color(hex or 0xFF000000)

/**
 * Ink is the dark text color picked by textOn and one of the two edge colors palette() can choose.
 */
internal val Ink = c(0x12142A)
internal val Paper = c(0xF1F2EF)

/**
 * Without start and end offsets, Compose's linearGradient spans the whole drawn area diagonally,
 * from top-left to bottom-right.
 */
private fun grad(vararg stops: Pair<Float, Color>): Brush = Brush.linearGradient(*stops)

object Looks {
    // Each entry gives an id, a display name, a preview brush and a Palette. The first entry has
    // an empty id and is the fallback used by main().
    val mains = listOf(
        MainLook("", "signal blue", SolidColor(c(0x0061FE)), Palette(
            SolidColor(c(0x0061FE)), Color.White, c(0xE8EFFF), c(0xFEF200), Ink,
            pole = grad(0f to c(0xEC1692), 0.55f to c(0xF59A7A), 1f to c(0xEEF23A)),
        )),
        MainLook("royal", "royal blue", Brush.verticalGradient(0f to c(0x2236D8), 1f to c(0x0B1280)), Palette(
            Brush.verticalGradient(0f to c(0x2236D8), 1f to c(0x0B1280)), Color.White,
            c(0xC8D0FF), c(0xFFE14D), c(0x0A1070), c(0x0A1070),
            pole = grad(0f to c(0xEC1692), 0.55f to c(0xF59A7A), 1f to c(0xEEF23A)),
        )),
        MainLook("night", "night", SolidColor(Ink), Palette(
            SolidColor(Ink), Color.White, c(0xB9BCD6), c(0xEC1692), Color.White, c(0x23264D),
            grid = c(0xE9E8EE),
            pole = grad(0f to c(0xEC1692), 1f to c(0xF59A7A)),
        )),
        MainLook("peach", "peach", SolidColor(c(0xF59A7A)), Palette(
            SolidColor(c(0xF59A7A)), Ink, c(0x4A2733), Ink, Color.White,
            hi = c(0xF59A7A), grid = c(0xFBEFE9), rule = c(0xECD2C7),
            pole = grad(0f to c(0xEC1692), 1f to Ink),
        )),
        MainLook("sunset", "sunset", Brush.linearGradient(
            0f to c(0xEC1692), 0.55f to c(0xF59A7A), 1f to c(0xEEF23A)),
            Palette(
            Brush.linearGradient(0f to c(0xEC1692), 0.55f to c(0xF59A7A), 1f to c(0xEEF23A)),
            Ink, c(0x3A1830), Ink, Color.White,
            hi = c(0xEEF23A), grid = c(0xF6F1EE),
            pole = SolidColor(Ink),
        )),
        MainLook("acid", "acid", SolidColor(c(0x98EC02)), Palette(
            SolidColor(c(0x98EC02)), Ink, c(0x2C3A12), c(0xEC1692), Color.White,
            hi = c(0x98EC02),
            pole = grad(0f to c(0xEC1692), 1f to Ink),
        )),
        MainLook("paper", "paper", SolidColor(c(0xF1F2EF)), Palette(
            SolidColor(c(0xF1F2EF)), Ink, c(0x5D6172), c(0xFF1F1F), Color.White,
            grid = c(0xE6E7E3),
            pole = grad(0f to c(0xFF1F1F), 1f to c(0xEC1692)),
        )),
        MainLook("crt", "crt", SolidColor(c(0x0B2A22)), Palette(
            SolidColor(c(0x0B2A22)), c(0xD8FFE6), c(0x8FD3A8), c(0x00E05A), c(0x0B2A22),
            c(0x061A15), c(0xD8FFE6),
            grid = c(0xE6F0EA), rule = c(0xC6D8CD),
            pole = grad(0f to c(0x00E05A), 1f to c(0x00E8FF)),
        )),
        MainLook("cmyk", "cmyk", SolidColor(c(0xFF2BD0)), Palette(
            SolidColor(c(0xFF2BD0)), Color.White, c(0xFFE0F6), c(0x00E8FF), Ink,
            tx = Ink,
            pole = grad(0f to c(0x00E8FF), 1f to c(0xEEF23A)),
        )),
        MainLook("mono-light", "mono light", SolidColor(c(0xECEBE8)), Palette(
            SolidColor(c(0xECEBE8)), c(0x111113), c(0x55555B), c(0x111113), Color.White,
            c(0x1B1B1E), c(0xECEBE8), Color.White, c(0x111113), c(0xF6F6F4),
            gridOn = c(0x111113), rule = c(0xDCDCD8), mut = c(0x6B6B70),
            pole = SolidColor(c(0x111113)), now = c(0x111113),
        )),
        MainLook("mono-dark", "mono dark", SolidColor(c(0x161618)), Palette(
            SolidColor(c(0x161618)), c(0xF2F2F0), c(0x9C9CA2), c(0xF2F2F0), c(0x111113),
            c(0x0B0B0C), c(0xD9D9D6), Color.White, c(0xF2F2F0), c(0x1E1E21),
            c(0x26262A), c(0xE6E6E3), c(0x34343A), c(0x8D8D93),
            SolidColor(c(0xF2F2F0)), c(0xF2F2F0),
            strip = c(0x26262A), stripOn = c(0xE6E6E3),
        )),
    )

    // The first value of each pair is the stored hex passed to color(), and the second is the
    // label used by name(). The null entry keeps the main look's own accent, and its label is
    // never appended because name() only looks up non-null values.
    val accents = listOf<Pair<String?, String>>(
        null to "its own", "#fef200" to "yellow", "#ec1692" to "pink", "#ff1f1f" to "red",
        "#00e05a" to "green", "#00e8ff" to "cyan", "#ff2bd0" to "magenta", "#f59a7a" to "peach",
        "#ffffff" to "white", "#12142a" to "ink",
    )
    // "accent" is a keyword resolved to the palette's acc rather than parsed as hex. A null value
    // keeps the main palette's now color.
    val nows = listOf<Pair<String?, String>>(
        null to "red", "accent" to "accent", "#fef200" to "yellow", "#00e8ff" to "cyan",
        "#00e05a" to "green", "#ff2bd0" to "magenta", "#ec1692" to "pink", "#ffffff" to "white",
    )
    // Same keys as nows. A null value keeps the main palette's pole brush, which may be a
    // gradient.
    val poles = listOf<Pair<String?, String>>(
        null to "gradient", "accent" to "accent", "#fef200" to "yellow", "#00e8ff" to "cyan",
        "#00e05a" to "green", "#ff2bd0" to "magenta", "#ec1692" to "pink", "#ffffff" to "white",
    )

    // An unknown or stale id falls back to mains[0], so palette() and name() always find a look.
    fun main(id: String) = mains.firstOrNull { it.id == id } ?: mains[0]

    /** Parses a hex string such as "#rrggbb" into a color. */
    fun color(hex: String): Color = c(hex.removePrefix("#").toLong(16))

    /** Luminance-based text color (dark text on bright fields). */
    fun textOn(bg: Color): Color = if (bg.luminance() > 0.4f) Ink else Color.White

    /** Build the full Palette for a look (main + accent/now/pole overrides). */
    fun palette(look: Look): Palette {
        val base = main(look.main).palette
        val ac = look.accent
        // Later steps read acc from p, so an "accent" now or pole follows the override rather than
        // the base.
        var p = base
        if (ac != null) {
            // A string that isn't hex makes toLong throw NumberFormatException, and nothing here
            // catches it.
            val col = color(ac)
            // One accent drives acc, hi and tx together. accOn is recomputed so text on the new
            // accent stays readable.
            p = base.copy(acc = col, accOn = textOn(col), hi = col, tx = col)
        }
        val now = look.now?.let {
            when (it) {
                "accent" -> p.acc
                else -> color(it)
            }
        } ?: p.now

        // Colors the now line may blend into. If there are any, pick ink or white,
        // whichever keeps the highest minimum contrast against all of them and the line.
        val candidates = listOf(p.grid, p.grid2, p.acc, p.deep).filter { contrast(now, it) < 2f }
        // Example: with now and acc both white, contrast(white, white) = 1.05 / 1.05 = 1, which is
        // below 2, so acc is a candidate. White then scores a minimum of 1 and Ink wins.
        val pool = listOf(Ink, Color.White)
        // candidates + now is never empty, so minOf cannot throw. On a tie, maxBy keeps the first
        // element, Ink.
        val edge = pool.maxBy { px -> (candidates + now).minOf { contrast(px, it) } }

        // An override always yields a solid brush.
        val poleStyle = look.pole?.let { if (it == "accent") SolidColor(p.acc) else SolidColor(color(it)) }
            ?: p.pole
        return p.copy(
            pole = poleStyle,
            now = now,
            // Only set when the now line actually clashes.
            nowEdge = if (candidates.isNotEmpty()) edge else null,
        )
    }

    // Ratio of relative luminances offset by 0.05, ranging from 1 to 21 and independent of
    // argument order. For white against black it is 1.05 / 0.05 = 21.
    fun contrast(a: Color, b: Color): Float {
        val la = a.luminance(); val lb = b.luminance()
        val hi = maxOf(la, lb); val lo = minOf(la, lb)
        return (hi + 0.05f) / (lo + 0.05f)
    }

    /** Readable label for a look (main name plus accent/line/bar parts). */
    fun name(look: Look): String {
        // Example: main "night", accent "#ec1692", pole "accent" gives "night + pink · accent
        // bar". Hex values not found in a list add nothing to the label.
        var s = main(look.main).name
        look.accent?.let { accents.firstOrNull { p -> p.first == it }?.let { p -> s += " + " + p.second } }
        look.now?.let { nows.firstOrNull { p -> p.first == it }?.let { p -> s += " · " + p.second + " line" } }
        look.pole?.let { poles.firstOrNull { p -> p.first == it }?.let { p -> s += " · " + p.second + " bar" } }
        return s
    }
}
