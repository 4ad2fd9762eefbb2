/*
 * Builds Compose text styles for the UI from two bundled font families and a small sp type scale.
 * text is the base: Geist at a chosen weight, tabular figures, simple line breaking and no
 * hyphenation. mono and sans reach it by mapping a bold flag to a weight, and headline copies its
 * result with Black weight, tighter tracking and a scaled line height. num builds its own style on
 * Inter instead.
 */
package app.chanl.tv.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import app.chanl.tv.R

// ── Geist, bundled ───────────────────────────────────────────────────────────

val Geist = FontFamily(
    Font(R.font.geist_regular, FontWeight.Normal),
    Font(R.font.geist_medium, FontWeight.Medium),
    Font(R.font.geist_semibold, FontWeight.SemiBold),
    Font(R.font.geist_bold, FontWeight.Bold),
    Font(R.font.geist_black, FontWeight.Black),
)

/**
 * Only SemiBold is bundled, the one weight num asks for.
 */
val Inter = FontFamily(
    Font(R.font.inter_semibold, FontWeight.SemiBold),
)

// ── Type scale, sp ───────────────────────────────────────────────────────────

val small = 9.sp
/**
 * The scale steps by 2 sp: 9, 11, 13.
 */
val body = 11.sp
/**
 * With headline, the line height is the size times 1.08, so headline(Title) gets 13 × 1.08 = 14.04
 * sp.
 */
val Title = 13.sp

/** Same as [mono]. */
fun sans(size: TextUnit, color: Color = Retro.white, bold: Boolean = true): TextStyle =
    mono(size, color, bold)

/**
 * The bold flag chooses between SemiBold (true, the default) and Normal, so Medium, text's default
 * weight, never comes through here.
 */
fun mono(size: TextUnit, color: Color = Retro.white, bold: Boolean = true): TextStyle =
    text(size, color, if (bold) FontWeight.SemiBold else FontWeight.Normal)

/** Base style: Geist, simple line breaking and no hyphenation. */
fun text(size: TextUnit, color: Color = Retro.white, weight: FontWeight = FontWeight.Medium) =
    TextStyle(
        color = color,
        fontSize = size,
        fontWeight = weight,
        fontFamily = Geist,
        // Tabular figures, so digits line up.
        fontFeatureSettings = "tnum",
        lineBreak = LineBreak.Simple,
        hyphens = Hyphens.None,
    )

/** Black weight, tight tracking and a 1.08 line height. */
fun headline(size: TextUnit, color: Color = Retro.white): TextStyle =
    text(size, color, FontWeight.Black).copy(
        letterSpacing = (-0.035).em,
        lineHeight = size * 1.08f,
    )

/** Numbers in Inter SemiBold with tabular, case-sensitive figures. */
fun num(size: TextUnit, color: Color = Retro.white): TextStyle =
    TextStyle(
        color = color,
        fontSize = size,
        fontWeight = FontWeight.SemiBold,
        fontFamily = Inter,
        fontFeatureSettings = "tnum, case",
        letterSpacing = (-0.02).em,
        lineBreak = LineBreak.Simple,
        hyphens = Hyphens.None,
    )
