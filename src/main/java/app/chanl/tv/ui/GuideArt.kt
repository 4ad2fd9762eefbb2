package app.chanl.tv.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.chanl.tv.data.AppSettings
import app.chanl.tv.data.Banners
import app.chanl.tv.data.GuideChannel
import app.chanl.tv.data.GuideEntry
import app.chanl.tv.data.Reveal

import coil3.compose.AsyncImage

/* Guide artwork: the hero backdrop, the channel banners and the cell art,
 * all animated along one shared reveal timeline. */

private const val STEP_MS = 360f              // cascade step
private const val LEAVE_MS = 280f
private const val ART_MS = 600f               // cover arrives
private const val TEXT_DELAY_MS = 80f         // text starts just after
private const val TEXT_MS = 450f
private const val WIPE_MS = 420f              // banner and cell art wipe
private const val SETTLE_MS = 220L
private const val RUN_MS = 4000f              // the timeline's starting value

internal val EnterEasing = CubicBezierEasing(0.2f, 0.8f, 0.2f, 1.0f)
internal val LeaveEasing = CubicBezierEasing(0.4f, 0.0f, 0.6f, 1.0f)

/* One reveal timeline, following the focused row at the user's speed. */
@Composable
fun rememberReveal(row: Int, settings: AppSettings): RevealState {
    val st = remember { RevealState(Animatable(RUN_MS)) }
    // These are set on every recomposition, before the effect reads them.
    st.on = settings.reveal != Reveal.NONE
    st.step = if (settings.reveal == Reveal.CASCADE) STEP_MS else 0f
    st.moveTo(row, !settings.animateFlipping)
    val speed = settings.revealSpeed.factor
    // Restarts only when the row or the on state changes; a speed change alone waits for the next
    // restart.
    LaunchedEffect(row, st.on) { st.run(speed) }
    return st
}

/* The hero's backdrop: the focused programme's art over the right side,
 * faded out leftward and downward. Crossfades when it changes and holds
 * while flipping. No programme art, or the setting off → nothing. */
@Composable
fun BoxScope.HeroBackdrop(entry: GuideEntry?, settings: AppSettings, flipping: Boolean) {
    val src = (entry?.takeIf { settings.heroArt && (it.kind == "program" || it.kind == "live") })
        ?.backdrop
    // A plain remembered array, so holding the last art while flipping doesn't itself trigger
    // recomposition.
    val shown = remember { arrayOf(src) }
    // While flipping, the previous art stays and the Crossfade doesn't churn through every
    // programme passed.
    if (!flipping) shown[0] = src
    val art = shown[0]
    // Weaker when the Retro.on colour is dark.
    val strength = (settings.heroArtStrength.factor * 0.5f * if (Retro.on.luminance() < 0.5f) 0.7f else 1f)
        .coerceAtMost(1f)
    Crossfade(
        art, modifier = Modifier.align(Alignment.TopEnd).fillMaxWidth(0.64f).fillMaxHeight(),
        animationSpec = tween(350), label = "backdrop"
    ) { a ->
        if (a == null) return@Crossfade
        AsyncImage(a, contentDescription = null,
            modifier = Modifier.fillMaxSize().graphicsLayer {
                // Without an offscreen buffer the DstIn rects would blend against everything
                // already drawn behind the backdrop.
                compositingStrategy = CompositingStrategy.Offscreen
                alpha = strength
            }.drawWithContent {
                drawContent()
                // DstIn keeps the image only where the gradient is opaque: clear at the left edge,
                // fully shown from 42% of the width on. This needs the Offscreen layer so the mask
                // cuts only the image, not what lies beneath.
                drawRect(Brush.horizontalGradient(0f to Color.Transparent, 0.42f to Color.Black), blendMode = BlendMode.DstIn)
                // A second DstIn mask: fully shown down to 55% of the height, clear at the bottom
                // edge. The two masks multiply.
                drawRect(Brush.verticalGradient(0.55f to Color.Black, 1f to Color.Transparent), blendMode = BlendMode.DstIn)
            }, contentScale = ContentScale.Crop
        )
    }
}

/* The hero text's drop shadow: a dark shade under a bright text colour, a
 * light halo under a dark one. Offset slightly down. */
fun heroShadow(on: Color): Shadow {
    // Text colours above 0.5 luminance count as bright.
    val bright = on.luminance() > 0.5f
    return Shadow(
        color = (if (bright) Color.Black else Color.White).copy(alpha = if (bright) 0.35f else 0.45f),
        offset = Offset(0f, 1.5f), blurRadius = 18f
    )
}

/* Null means no banner at all. */
fun bannerMotion(
    settings: AppSettings, isSelected: Boolean, isLeft: Boolean
): BannerMotion? = when (settings.banners) {
    Banners.EVERY -> BannerMotion.STILL
    // Only the focused channel enters and the one being left leaves; every other banner is absent.
    Banners.SELECTED -> if (isSelected) BannerMotion.ENTER else if (isLeft) BannerMotion.LEAVE else null
    Banners.OFF -> null
}

@Composable
fun BoxScope.ChannelBanner(channel: GuideChannel, showArt: Boolean, motion: BannerMotion, reveal: RevealState) {
    val bg = Retro.channelColor(channel)
    val arrived = motion == BannerMotion.ENTER
    // Whether the reveal is leaving this channel; read inside the layer
    // lambdas so they follow the timeline without recomposing the banner.
    val recedingOf = { reveal.left == channel.number }
    Box(
        modifier = Modifier.matchParentSize().padding(4.dp).graphicsLayer {
            if (motion == BannerMotion.LEAVE)
                // A LEAVE banner is invisible unless the reveal is leaving its channel; that one
                // fades by 0.4 × reveal.leaving().
                alpha = if (recedingOf()) 1f - 0.4f * reveal.leaving() else 0f
        }.drawWithContent {
            // Wipes in from the left edge.
            val p = when (motion) {
                // The wipe shrinks back as leaving grows.
                BannerMotion.LEAVE -> if (recedingOf()) 1f - reveal.leaving() else 0f
                BannerMotion.STILL -> 1f
                BannerMotion.ENTER -> reveal.bannerProgress(0f, WIPE_MS)
            }
            // Drawing is clipped to the left p of the width; at p = 0 nothing is drawn.
            if (p > 0f) clipRect(right = size.width * p) { this@drawWithContent.drawContent() }
        }.clip(BannerShape).background(bg), contentAlignment = Alignment.CenterStart
    ) {
        // On the arriving banner the cover is skipped while flipping.
        if (showArt && channel.cover != null && !(arrived && reveal.flipping))
            AsyncImage(channel.cover, contentDescription = null,
                modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight().fillMaxWidth(0.72f)
                    // The cover slides and scales in as the banner lands.
                    .fadeInto(bg, solidAt = 0.7f)
                    .graphicsLayer {
                        val p = if (arrived) reveal.progress(0f, ART_MS) else 1f
                        // ModulateAlpha applies alpha per draw without an offscreen buffer.
                        compositingStrategy = CompositingStrategy.ModulateAlpha
                        alpha = p
                        // At p = 0 the cover sits 12% of its width to the right at 1.06 scale; at
                        // p = 1 it is in place at scale 1.
                        translationX = size.width * 0.12f * (1f - p); scaleX = 1.06f - p * 0.06f; scaleY = scaleX
                    }, contentScale = ContentScale.Crop)
        Box(Modifier.matchParentSize().background(
            Brush.horizontalGradient(0f to Color.Black.copy(alpha = 0.28f), 0.75f to Color.Transparent)
        ))
        // The number and name ease in just after the wipe.
        Row(modifier = Modifier.padding(horizontal = 7.5.dp)
            .graphicsLayer {
                val p = if (arrived) reveal.bannerProgress(TEXT_DELAY_MS, TEXT_MS) else 1f
                alpha = p
                // The text slides in from 6 dp to the left.
                translationX = -6.dp.toPx() * (1f - p)
            }, horizontalArrangement = Arrangement.spacedBy(8.5.dp), verticalAlignment = Alignment.CenterVertically) {
            BasicText(channel.number.toString(), style = num(18.sp, Color.White).copy(shadow = BannerText), softWrap = false, maxLines = 1)
            BasicText(channel.name, style = text(13.5.sp, Color.White, FontWeight.Bold).copy(shadow = BannerText), overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
    }
}

// Subtle dark shadow so the white text holds off bright banners.
private val BannerText = Shadow(Color.Black.copy(alpha = 0.45f), Offset(0f, 1.5f), 8f)
private val BannerShape = RoundedCornerShape(6.5.dp)

// Covers the content with bg at the left edge, fading out to clear by solidAt.
private fun Modifier.fadeInto(bg: Color, solidAt: Float = 1f): Modifier = drawWithContent {
    drawContent()
    // The bg colour is opaque at the left edge and clear at the solidAt fraction of the width;
    // banners use 0.7.
    drawRect(Brush.horizontalGradient(0f to bg, solidAt to bg.copy(alpha = 0f)))
}

/* The cover art behind a guide cell: the right part of the cell, faded into
   bg, wiped and slid in from delay along the reveal timeline. A null delay
   shows it at once. */
@Composable
fun BoxScope.CellArt(url: String, alpha: Float, bg: Color, reveal: RevealState, delay: Float?) {
    Box(
        modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight().fillMaxWidth(0.46f)
            .fadeInto(bg)
            // Wipes in from the right edge.
            .drawWithContent {
                val p = if (delay != null) reveal.progress(delay, WIPE_MS) else 1f
                // Clipping from the left keeps the right p of the width, so the art grows in from
                // the right edge.
                if (p > 0f) clipRect(left = size.width * (1f - p)) { this@drawWithContent.drawContent() }
            },
        contentAlignment = Alignment.TopStart
    ) {
        AsyncImage(url, contentDescription = null,
            modifier = Modifier.fillMaxSize().graphicsLayer {
                val p = if (delay != null) reveal.progress(delay, ART_MS) else 1f
                compositingStrategy = CompositingStrategy.ModulateAlpha
                // The caller's alpha scales the reveal progress, so the art never exceeds it.
                this.alpha = alpha * p
                translationX = size.width * 0.1f * (1f - p); scaleX = 1.06f - p * 0.06f; scaleY = scaleX
            }, contentScale = ContentScale.Crop)
    }
}
