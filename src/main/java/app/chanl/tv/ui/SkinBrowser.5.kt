package app.chanl.tv.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chanl.tv.data.Look

private val TextOnPanel = Color.White

@Composable
private fun Swatch(brush: Brush, selected: Boolean, focused: Boolean, split: Boolean = false) {
    // Gradient brushes have no single colour, so the split half and the check-mark contrast fall
    // back to Retro.ink.
    val solid = (brush as? SolidColor)?.value ?: Retro.ink
    Box(
        modifier = Modifier
            .size(if (focused) 42.dp else 32.dp)
            .focusRing(focused, CircleShape)
            .padding(if (focused) 1.dp else 0.dp),
        contentAlignment = Alignment.Center
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // Split swatch: translucent white on the right half, the solid colour on the left half.
            if (split) {
                drawArc(Color.White.copy(alpha = 0.22f), -90f, 180f, true)
                drawArc(solid, 90f, 180f, true)
            } else {
                drawCircle(brush)
            }
            // Drawn after the fill so the faint outline stays visible on top of light colours.
            drawCircle(Color.White.copy(alpha = 0.28f), style = Stroke(width = 1.5.dp.toPx()))
        }
        // On a split swatch the check sits across the translucent white half, so it stays white
        // rather than taking contrast from the solid colour.
        if (selected) RemoteIcon(
            Glyph.CHECK,
            if (split) Color.White else Looks.textOn(solid),
            size = if (focused) 22.dp else 18.dp,
            strokeWidth = 3.4f
        )
    }
}

/** Two overlapping dots: main tile, then accent. */
@Composable
private fun Dots(look: Look) {
    val l = Looks.main(look.main)
    // With no accent set, the main tile's palette accent is shown.
    val acc = look.accent?.let(Looks::color) ?: l.palette.acc
    Row(verticalAlignment = Alignment.Top) {
        Box(
            Modifier
                .size(20.dp)
                .border(2.dp, Retro.deep, CircleShape)
                .padding(2.dp)
                .background(l.swatch, CircleShape)
        )
        // The -6dp offset overlaps 6 of the 20dp, with the accent painted over the main dot.
        // Offset leaves layout width at 40dp, so a 6dp gap remains before the name.
        Box(
            Modifier
                .offset(x = (-6).dp)
                .size(20.dp)
                .border(2.dp, Retro.deep, CircleShape)
                .padding(2.dp)
                .background(acc, CircleShape)
        )
    }
}

@Composable
private fun LookChip(look: Look, focused: Boolean) {
    Row(
        modifier = Modifier
            .focusRing(focused, CircleShape)
            .background(Color.White.copy(alpha = if (focused) 0.2f else 0.10f), CircleShape)
            .padding(start = 8.dp, end = 16.dp, top = 7.dp, bottom = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Dots(look)
        BasicText(Looks.name(look), style = sans(17.sp, TextOnPanel))
    }
}
