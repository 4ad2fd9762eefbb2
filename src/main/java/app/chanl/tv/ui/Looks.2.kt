package app.chanl.tv.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Stops are (fraction, colour) pairs fed to a horizontal gradient.
 */
internal fun grad(vararg stops: Pair<Float, Color>): Brush = Brush.horizontalGradient(*stops)

/** Opaque colour from a 0xRRGGBB value. */
internal fun c(hex: Long): Color = Color(hex or 0xFF000000)

internal val Ink = c(0x12142A)
internal val Paper = c(0xF1F2EF)
