package app.chanl.tv.ui

import androidx.compose.ui.graphics.Brush

/** A named palette with the brush used as its preview swatch. */
class MainLook(val id: String, val name: String, val swatch: Brush, val palette: Palette)
