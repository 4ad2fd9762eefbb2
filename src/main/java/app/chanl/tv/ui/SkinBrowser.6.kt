package app.chanl.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chanl.tv.data.Look

private val TextOnPanel = Color.White

// A "save this look" pill: dashed border, with a faint white fill when focused.
@Composable
private fun SaveChip(focused: Boolean) {
    // Dashed border: 1.5dp stroke, 6dp on / 4dp off, CircleShape = half-height corners
    val pill = CircleShape
    Row(
        modifier = focusRing(Modifier, focused, pill)
            .drawBehind {
                // Half the height gives fully round ends; a 40px-tall chip gets a 20px corner
                // radius.
                val r = size.height / 2f
                val stroke = Stroke(
                    width = 1.5.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(
                        floatArrayOf(6.dp.toPx(), 4.dp.toPx()), phase = 0f
                    )
                )
                // The stroke is centred on the path, so insetting by half its 1.5dp width (0.75dp
                // per side, 1.5dp off each dimension) keeps the whole dashed line inside the
                // bounds instead of clipping its outer half.
                drawRoundRect(
                    color = Color.White.copy(alpha = 0.55f),
                    topLeft = Offset(0.75f * density, 0.75f * density),
                    size = Size(size.width - 1.5f * density, size.height - 1.5f * density),
                    cornerRadius = CornerRadius(r),
                    style = stroke,
                )
            }
            // Fill: 14% white when focused, transparent otherwise
            .background(Color.White.copy(alpha = if (focused) 0.14f else 0f), pill)
            .padding(start = 12.dp, top = 8.dp, end = 16.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RemoteIcon(Glyph.PLUS, TextOnPanel, 18.dp, stroke = 3f)
        BasicText("save this look", style = sans(17.sp, TextOnPanel))
    }
}

// A choice button: focused = filled in the accent (or white when the accent is
// not readable on the deep color), with text picked for contrast; unfocused =
// faint white fill.
@Composable
private fun ChoiceButton(look: Look?, label: String, focused: Boolean) {
    val accent = if (focused) {
        // Falls back to white whenever the accent fails the readability check against the deep
        // color, so a focused button never blends into it.
        if (readable(Retro.accent, Retro.deep)) Retro.accent else Color.White
    } else {
        Color.White.copy(alpha = 0.12f)
    }
    // Text color follows the focused fill; the unfocused fill is only 12% white, so panel text is
    // used.
    val fg = if (focused) Looks.textOn(accent) else TextOnPanel
    Row(
        modifier = focusRing(Modifier, focused, CircleShape)
            .background(accent, CircleShape)
            .padding(horizontal = 18.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null look shows the label alone, without dots.
        if (look != null) Dots(look)
        BasicText(label, style = sans(17.sp, fg))
    }
}
