/*
 * Draws a left-edge guide panel that slides over a dimming scrim, with one row per tab: a stroked
 * vector icon, a label and a dot on the selected row. A single 0 to 1 animation value drives both
 * the scrim's opacity and the panel's horizontal offset, so the two always move together. Tapping
 * a row reports its index through onPick, and tapping the scrim calls onDismiss. The panel stays
 * composed through the closing animation and drops out only once it has fully settled closed.
 */
package app.chanl.tv.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chanl.tv.R

/**
 * Sets both the panel's layout width and how far it travels off-screen, so the fully closed panel
 * sits exactly beyond the left edge.
 */
private val PanelWidth = 225.dp

// 24px stroke icons, one per tab.
private val Icons24 = listOf(
    "M3 7h18v12H3z M8 3l4 4 4-4", // tv
    "M12 4l2.5 5.2 5.5.8-4 3.9 1 5.5L12 16.8 7 19.4l1-5.5-4-3.9 5.5-.8z", // star
    "M9 3v4M15 3v4M6 7h12v5a6 6 0 0 1-12 0zM12 18v3", // plug
    "M9.84 5.03L10.01 2.20L13.99 2.20L14.16 5.03L15.41 5.54L17.53 3.67L20.33 6.47L18.46 8.59L18.97 9.84L21.80 10.01L21.80 13.99L18.97 14.16L18.46 15.41L20.33 17.53L17.53 20.33L15.41 18.46L14.16 18.97L13.99 21.80L10.01 21.80L9.84 18.97L8.59 18.46L6.47 20.33L3.67 17.53L5.54 15.41L5.03 14.16L2.20 13.99L2.20 10.01L5.03 9.84L5.54 8.59L3.67 6.47L6.47 3.67L8.59 5.54Z"
    // settings
)

/**
 * Icons24 is indexed by tab position and holds four paths, so index must be 0 to 3.
 */
@Composable
private fun PanelIcon(index: Int, tint: Color) {
    // The path is written in 24-unit coordinates and rescaled to the canvas below.
    val path = PathParser().parsePathString(Icons24[index]).toPath()
    Canvas(Modifier.size(18.dp)) {
        // Maps the 24-unit grid onto the canvas; an 18dp canvas at density 2 is 36px, giving s =
        // 1.5.
        val s = size.width / 24f
        // This stroke is only for the circle, which is drawn outside the scale transform, so its
        // width is multiplied by s by hand.
        val stroke = Stroke(width = 2f * s, cap = StrokeCap.Round, join = StrokeJoin.Round)
        withTransform({ scale(s, s, Offset.Zero) }) {
            // Inside the transform a width of 2 units becomes 2·s pixels, for example 3px when s
            // is 1.5.
            drawPath(path, tint, style = Stroke(width = 2f, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
        // Adds the centre circle to the settings gear, with a radius of 3.2 units (4.8px when s is
        // 1.5) around the canvas centre.
        if (index == 3) drawCircle(tint, radius = 3.2f * s, center = center, style = stroke)
    }
}

/** Left slide-in guide panel. Rendered while open or while the close animation runs. */
@Composable
fun SidePanel(open: Boolean, selected: Int, exitHint: Boolean, onPick: (Int) -> Unit = {}, onDismiss: () -> Unit = {}) {
    // Holds the open progress, where 0 is hidden and 1 is fully shown, and is remembered across
    // recompositions.
    val t = remember { Animatable(0f) }
    // Each change of open restarts the effect and cancels any running tween, so reversing
    // mid-slide continues from the current value.
    LaunchedEffect(open) {
        t.animateTo(if (open) 1f else 0f, tween(250, easing = FastOutSlowInEasing))
    }
    // Skips rendering only when closed and settled at 0; during a close, isRunning keeps the panel
    // drawn until the slide finishes.
    if (!open && !t.isRunning && t.targetValue == 0f) return
    val widthPx = with(LocalDensity.current) { PanelWidth.toPx() }

    // Overlays the whole screen, and the panel Column is drawn after the scrim, so it sits on top.
    Box(Modifier.fillMaxSize()) {
        // scrim — tap outside the panel dismisses it
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = t.value }
                .background(Color(0x99000010))
                .pointerInput(Unit) { detectTapGestures(onTap = { onDismiss() }) },
        )
        // panel — slides in from the left
        Column(
            Modifier
                .fillMaxHeight()
                .width(PanelWidth)
                .graphicsLayer { translationX = (t.value - 1f) * widthPx }
                .background(
                    Brush.horizontalGradient(
                        listOf(Retro.ink.copy(alpha = .98f), Retro.ink.copy(alpha = .94f)),
                    ),
                )
                .padding(horizontal = 15.dp, vertical = 25.dp),
            verticalArrangement = Arrangement.spacedBy(4.5.dp),
        ) {
            Image(
                painterResource(R.drawable.chanl_wordmark_white),
                "chanl",
                Modifier
                    .padding(start = 6.dp, bottom = 18.dp)
                    .width(120.dp),
            )
            // Row order matches icon order, because PanelIcon receives the same index i.
            Tabs.forEachIndexed { i, label ->
                val cur = i == selected
                val itemTint = if (cur) Retro.navy else Retro.muted
                Row(
                    Modifier
                        .fillMaxWidth()
                        .pointerInput(i) { detectTapGestures(onTap = { onPick(i) }) }
                        .offset(x = if (cur) 3.dp else 0.dp)
                        .background(
                            if (cur) Retro.accent else Color.Transparent,
                            RoundedCornerShape(7.5.dp),
                        )
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    PanelIcon(i, itemTint)
                    BasicText(label, style = sans(16.5.sp, itemTint))
                    if (cur) {
                        // Takes the leftover row width, pushing the selection dot to the right
                        // edge.
                        Spacer(Modifier.weight(1f))
                        Box(
                            Modifier
                                .size(5.dp)
                                .background(Retro.navy, CircleShape)
                        )
                    }
                }
            }
            // Fills the remaining height, pinning the exit hint to the bottom of the panel.
            Spacer(Modifier.weight(1f))
            // The caller decides when the hint appears, since the panel itself does not track Back
            // presses.
            if (exitHint) {
                BasicText(
                    "Press Back again to exit",
                    Modifier.padding(horizontal = 12.dp),
                    style = sans(12.sp, Retro.hi),
                )
            }
        }
    }
}
