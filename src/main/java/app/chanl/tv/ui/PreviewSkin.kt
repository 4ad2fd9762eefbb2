package app.chanl.tv.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.Dp

/** Styling for a preview frame; [idle] defaults to solid black. */
data class PreviewSkin(val frame: Color, val border: Dp, val innerHeight: Dp, val ratio: Float, val idle: Brush = SolidColor(Color.Black))
