/*
 * Draws the royal-blue chanl 0.9 skin: a full-screen programme guide and a channel banner. Both
 * are wired into the Chanl09 Skin value through two lambdas, and the banner gets sans09, a 105.dp
 * number column and liveWithShow set to true. The guide layers a faded corner backdrop, a column
 * with the hero text panel above a timeline grid, and a live video preview composed last so it
 * paints over the top-right corner. Everything reads one GuideSkinState: the selected channel and
 * cursor drive the hero; windowStart, nowMs and firstRow drive the grid; the preview follows the
 * ExoPlayer's video size through a listener and an animated aspect ratio. Timeline geometry maps
 * times to x as a share of a fixed 90-minute window, and the banner builds three stacked bands
 * from the tile, pill, hint and chevron helpers at the end.
 */
package app.chanl.tv.ui.skins

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import app.chanl.tv.R
import app.chanl.tv.data.GuideChannel
import app.chanl.tv.data.GuideEntry
import app.chanl.tv.data.RowArt
import app.chanl.tv.data.TimelineCell
import app.chanl.tv.data.cellsIn
import app.chanl.tv.data.nextAfter
import app.chanl.tv.data.programAt
import app.chanl.tv.ui.Glyph
import app.chanl.tv.ui.PreviewBox
import app.chanl.tv.ui.PreviewSkin
import app.chanl.tv.ui.RemoteIcon
import app.chanl.tv.ui.VideoSlot
import app.chanl.tv.ui.day
import app.chanl.tv.ui.hm
import app.chanl.tv.ui.hmA
import app.chanl.tv.ui.minutes
import coil3.compose.AsyncImage
import kotlin.math.min

// the pre-rebrand skin
val Chanl09 = Skin(
    "chanl-0.9",
    "chanl 0.9",
    "before the rebrand, royal blue",
    { Chanl09Guide(it) },
    { LegacyBanner(it, ::sans09, 105.dp, true) },
)

/**
 * At 60_000 ms a minute this is 1_800_000 ms. The ruler's three labels step by this amount.
 */
private const val SLOT_MS = 30L * 60_000L   // one guide-slot, 30 minutes

/**
 * 5_400_000 ms. Every time-to-x conversion in the grid divides elapsed milliseconds by this and
 * multiplies by the track width.
 */
private const val WINDOW_MS = 3 * SLOT_MS     // the 3-slot window shown at once, 90 minutes

/* chanl 0.9 fonts */

private val Geist09 = FontFamily(
    Font(R.font.geist_regular, FontWeight.Normal),
    Font(R.font.geist_semibold, FontWeight.Bold),
)

/* tnum keeps digits at a fixed width */

private fun sans09(size: TextUnit, color: Color = Chanl09Colors.white, bold: Boolean = true) = TextStyle(
    fontFamily = Geist09,
    fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
    fontSize   = size,
    color      = color,
    fontFeatureSettings = "tnum",
)

/* doto is the "dot-matrix readout" face */

val LegacyDoto = FontFamily(Font(R.font.doto_round_black))

/**
 * Dot-matrix style that sets only family, size and colour. Unlike sans09, it sets no weight and no
 * tnum feature.
 */
fun legacyDots(size: TextUnit, color: Color = Color.White) = TextStyle(
    fontFamily = LegacyDoto,
    fontSize   = size,
    color      = color,
)

/**
 * Picks a channel's fill colour. A parseable hex string in channel.color wins; otherwise the
 * channel type chooses one of four fixed colours, and any unknown type falls to the last branch.
 */
fun legacyChannelColor(channel: GuideChannel): Color {
    // The leading # is optional. OR-ing with 0xFF000000 forces an opaque alpha byte: "#1A2B3C"
    // parses to 0x1A2B3C and becomes 0xFF1A2B3C, while an eight-digit "80112233" still comes out
    // as 0xFF112233. A string that does not parse as base 16 skips the early return and falls
    // through to the type colours.
    channel.color?.let { hex ->
        hex.removePrefix("#").toLongOrNull(16)
            ?.let { return Color(it or 0xFF000000) }
    }
    // Reached when color is null or unparseable. "live" reuses Chanl09Colors.live, the same colour
    // as the per-row now line in TimelineRow.
    return when (channel.type) {
        "live"    -> Chanl09Colors.live
        "archive" -> Color(0xFFB4530F)
        "loop"    -> Color(0xFF13786B)
        else      -> Color(0xFFC23FA8)
    }
}

/* dot-matrix clock: hours, two stacked dots, minutes, then a smaller am/pm suffix sized from the dot */

@Composable
fun LegacyDotClock(ms: Long, size: TextUnit, color: Color = Chanl09Colors.accent, modifier: Modifier = Modifier) {
    // Splits the formatted time at its first space into the digit part and an optional suffix:
    // "9:05 pm" gives "9:05" and "pm". With no space, apm is null and no suffix is drawn.
    val full = hmA(ms)
    val parts = full.split(" ", limit = 2)
    val (digits, apm) = parts[0] to parts.getOrNull(1)
    // The digit part splits at its first colon into hours and minutes. Without a colon, getOrElse
    // gives an empty minutes string instead of throwing.
    val (hh, mm) = digits.split(":", limit = 2).let { it[0] to (it.getOrElse(1) { "" }) }
    // Dot diameter is 13% of the font size, converted through the current density: 19.5.sp gives
    // 2.535.sp, about 2.5.dp at font scale 1. The padding, dot spacing and suffix offsets below
    // all scale from it, so the clock keeps its proportions at any size.
    val dotSize = with(LocalDensity.current) { (size * 0.13f).toDp() }
    Row(modifier = modifier, verticalAlignment = Alignment.Bottom) {
        // The inner row centres the dots against the digits. The outer row bottom-aligns this
        // group with the smaller suffix.
        Row(verticalAlignment = Alignment.CenterVertically) {
            BasicText(hh, style = legacyDots(size, color))
            Column(
                modifier = Modifier.padding(horizontal = 0.6f * dotSize),  // sits between the digits
                verticalArrangement = Arrangement.spacedBy(1.6f * dotSize),
            ) {
                // Two filled circles, 1.6 dot diameters apart, are drawn in place of the colon
                // that was split out of the text.
                repeat(2) { Box(Modifier.size(dotSize).background(color, CircleShape)) }
            }
            BasicText(mm, style = legacyDots(size, color))
        }
        // The suffix is drawn at 42% of the clock size, so 19.5.sp becomes 8.19.sp. It is shifted
        // right by 1.5 and up by 1.4 dot diameters.
        if (apm != null) BasicText(
            text = apm,
            style = legacyDots(size * 0.42f, color),
            modifier = Modifier.padding(start = dotSize * 1.5f, bottom = dotSize * 1.4f),
        )
    }
}

/**
 * Width of the left channel column. The header's date and clock box and every row's channel box
 * both use it, each followed by a RowGap, so the ruler and every track start at the same x and
 * times line up down the grid.
 */
private val ColLeft   = 177.dp

/**
 * Used as the spacing between guide rows and as the spacing between the left column and the track.
 * It is also the end padding on every cell, which leaves this gap between neighbouring cells.
 */
internal val RowGap    = 4.5.dp

private val CellShape  = RoundedCornerShape(6.dp)

/**
 * Fixed width of the hero text column. heroPreviewContent also subtracts it when working out how
 * wide the preview may grow.
 */
private val HeroTextW  = 510.dp

/**
 * heroPreviewContent divides the free width by this height to get the largest allowed aspect
 * ratio. It equals the 174.dp hero panel height set in Chanl09Guide.
 */
private val HeroPreviewH = 174.dp

private val PreviewShape = RoundedCornerShape(7.5.dp)

// legacy strip/button/legend
private val BandTop  = Color(0xFF2236D8)
private val BandBottom = Color(0xFF1626A8)

private val StripBg = Color(0xFFC8D0FF)

private val PillBg  = Color(0xFFE8EBFF)
private val LegendBg = Color(0xE80A1070)

/**
 * The offscreen layer makes the DstIn rect act on this content alone. Each pixel is kept in
 * proportion to the gradient's alpha, which runs from 0 at the left edge to full at 60% of the
 * width. Without the offscreen strategy, the mask would also act on whatever was drawn beneath.
 */
fun Modifier.legacyFadeInFromLeft(): Modifier =
    this
        .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        .drawWithContent {
            // Content is drawn first so the rect that follows has pixels to mask.
            drawContent()
            drawRect(
                brush = Brush.horizontalGradient(
                    listOf(Color.Transparent, Color.Black),
                    startX = 0f,
                    endX = size.width * 0.6f,
                ),
                blendMode = BlendMode.DstIn,
            )
        }

/**
 * Three-stop vertical gradient that heroPreviewContent passes as the last PreviewSkin argument.
 */
val LegacyPreviewIdle: Brush = Brush.verticalGradient(
    listOf(
        Color(0xFF140E26),
        Color(0xFF0B0816),
        Color(0xFF05040B),
    ),
)

/**
 * Draws a progress bar for the entry airing at nowMs on the given channel; sides and bottom set
 * its inset from the parent's edges. Returns without drawing when programAt finds no entry.
 */
@Composable
fun BoxScope.LegacyPreviewProgress(
    channel: GuideChannel,
    nowMs: Long,
    sides: Dp,
    bottom: Dp,
) {
    val program = channel.programAt(nowMs)?.entry ?: return
    // Elapsed share of the entry, clamped to 0..1. Ten minutes into a 30-minute entry gives
    // 600_000 / 1_800_000 = 0.333, so a third of the track is filled. The clamp keeps a nowMs
    // before the start or past the end from under- or over-filling the bar.
    val fraction = ((nowMs - program.startMs).toFloat() /
        (program.endMs - program.startMs)).coerceIn(0f, 1f)
    // matchParentSize covers the parent without affecting its measured size. This gives the bar a
    // full-size area to align to its bottom centre.
    Box(modifier = Modifier.matchParentSize()) {
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(horizontal = sides)
                .padding(bottom = bottom)
                .fillMaxWidth()
                .height(5.dp)
                .background(Color(0x4DFFFFFF)),
        ) {
            // The filled part takes `fraction` of the track width at full height, starting from
            // the left edge.
            Box(
                modifier = Modifier
                    .fillMaxWidth(fraction)
                    .fillMaxHeight()
                    .background(Chanl09Colors.accent),
            )
        }
    }
}

/**
 * Children of the outer Box paint in order. The backdrop sits beneath the hero and grid, and the
 * preview, composed last, paints over the top-right corner.
 */
@Composable
private fun Chanl09Guide(state: GuideSkinState) {
    Box(modifier = Modifier.fillMaxSize().background(Chanl09Colors.background)) {
        // The backdrop follows the entry at the cursor time rather than at nowMs, so moving the
        // cursor onto another programme swaps the image.
        val entry = state.selected.programAt(state.cursorMs)?.entry
        CornerBackdrop(entry)
        Column(
            modifier = Modifier.fillMaxSize().padding(start = 26.dp, top = 20.dp, end = 26.dp, bottom = 15.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The later flag is true only when the cursor is strictly ahead of now. In that case
            // HeroPanel drops its time-left text.
            HeroPanel(
                state.selected,
                state.cursorMs,
                state.nowMs,
                state.cursorMs > state.nowMs,
                Modifier.fillMaxWidth().height(174.dp),
            )
            // weight(1f) gives the grid all the height left after the 174.dp hero and the 10.dp
            // spacing.
            TimelineGrid(state, Modifier.weight(1f))
        }
        // Placed outside the padded Column so it positions itself against the whole screen, using
        // its own top and end padding.
        HeroPreview(state)
    }
}

/* ----------------------------- hero: one panel ----------------------------- */
@Composable
private fun HeroPanel(
    channel: GuideChannel,
    cursorMs: Long,
    nowMs: Long,
    later: Boolean,
    modifier: Modifier,
) {
    // The panel shows channel number and name, a title, a metadata line and a detail line for the
    // entry found at cursorMs. When there is no entry, only the first row and the Off air title
    // appear.
    val entry = channel.programAt(cursorMs)?.entry
    // clipToBounds keeps text that overflows the fixed 174.dp panel from drawing into the grid
    // below.
    Box(modifier.clipToBounds(), contentAlignment = Alignment.TopStart) {
        // The column's text elements size to the column's fixed width and
        // truncate instead of wrapping.
        Column(
            Modifier.width(HeroTextW).fillMaxHeight().padding(top = 1.5.dp),
            verticalArrangement = Arrangement.spacedBy(4.5.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // channel number, then channel name
            Row(
                horizontalArrangement = Arrangement.spacedBy(9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BasicText(channel.number.toString(), style = legacyDots(19.5.sp, Chanl09Colors.accent))
                BasicText(
                    channel.name,
                    style = sans09(13.5.sp, Chanl09Colors.accent),
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                )
            }
            // a slate counts as off air
            val title =
                if (entry == null || entry.kind == "slate") "Off air" else entry.heading ?: "Off air"
            // The title is one line at 30.sp. With softWrap off, a long heading is cut with an
            // ellipsis at the 510.dp column edge.
            BasicText(
                title,
                style = sans09(30.sp).copy(lineHeight = 33.sp),
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )

            if (entry != null) {
                val live = !later
                // remaining counts from nowMs to the end of the cursor's entry. It is shown only
                // when the cursor is not ahead of now.
                val remaining = minutes(entry.endMs - nowMs)
                // There are three cases. A cursor ahead of now gives null, so meta omits the part.
                // Positive remaining gives "N min left". Zero or less looks up the next entry
                // after now and shows its start time, or null if there is none.
                val endsIn =
                    when {
                        !live -> null
                        remaining > 0 -> "$remaining min left"
                        else ->
                            channel.nextAfter(nowMs)?.let { "Break · next at " + hm(it.startMs) }
                    }
                // listOfNotNull drops missing parts before joining, so no separators are doubled:
                // a range and a genre with no episode code read as "range · genre".
                val meta =
                    listOfNotNull(
                            hm(entry.startMs) + "-" + hmA(entry.endMs),
                            entry.episodeCode,
                            entry.genres?.firstOrNull(),
                            endsIn,
                        )
                        .joinToString(" · ")
                BasicText(
                    meta,
                    style = sans09(13.sp, Chanl09Colors.muted, false),
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                )
                // The entry title is added only when a show is also set, and it is joined to the
                // overview with ". ". With neither part, the join is empty and the isNotBlank
                // check skips the text.
                val detail =
                    listOfNotNull(
                            if (
                                entry.title !=
                                    null && entry.show != null
                            )
                                entry.title
                            else null,
                            entry.overview,
                        )
                        .joinToString(". ")
                if (detail.isNotBlank())
                    // softWrap is off, so only an explicit line break in the text can produce the
                    // second line. Anything past the width is cut with an ellipsis.
                    BasicText(
                        detail,
                        style =
                            sans09(13.sp, Color(0xFFE4E8FF), false)
                                .copy(lineHeight = 18.sp),
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 2,
                    )
            }
        }

    }
}

/** Faded backdrop image in the top-right corner for program and live entries. */
@Composable
private fun BoxScope.CornerBackdrop(entry: GuideEntry?) {
    // Returns without composing anything unless the entry has kind program or live and a non-null
    // backdrop.
    val backdrop = entry
        ?.takeIf { it.kind == "program" || it.kind == "live" }
        ?.backdrop ?: return
    AsyncImage(
        model = backdrop,
        contentDescription = null,
        modifier = Modifier
            .align(Alignment.TopEnd)
            .fillMaxWidth(0.68f)
            .fillMaxHeight(0.6f)
            .graphicsLayer {
                // The offscreen layer isolates the image so the two DstIn masks below act only on
                // its pixels. The layer alpha of 0.6 then dims the masked result as a whole.
                compositingStrategy = CompositingStrategy.Offscreen
                alpha = 0.6f
            }
            // Mask the image so it fades out towards the left and bottom edges.
            .drawWithContent {
                drawContent()
                // Horizontal mask: alpha 0 at the left edge, 0.55 at 22% of the width and full
                // from 48% onward. The left part fades while the right half stays at the layer
                // alpha.
                drawRect(
                    Brush.horizontalGradient(
                        0f to Color.Transparent,
                        0.22f to Color.Black.copy(alpha = 0.55f),
                        0.48f to Color.Black,
                    ),
                    blendMode = BlendMode.DstIn,
                )
                // The vertical mask keeps the top 45% whole and fades the rest to nothing at the
                // bottom. Successive DstIn masks multiply, so the bottom-left corner ends up the
                // most transparent.
                drawRect(
                    Brush.verticalGradient(
                        0.45f to Color.Black,
                        1f to Color.Transparent,
                    ),
                    blendMode = BlendMode.DstIn,
                )
            },
        contentScale = ContentScale.Crop,
    )
}

/**
 * Returns the video's display aspect ratio, with a fallback for a zero size and clamped to
 * 1.2..2.6.
 */
fun videoAspect(v: VideoSize): Float {
    // A zero width or height gives 16:9. This also keeps the divisions below from dividing by
    // zero.
    if (v.width == 0 || v.height == 0) return 16f / 9f
    // Width is scaled by the pixel aspect ratio, so non-square pixels yield their displayed width.
    val w = v.width * v.pixelWidthHeightRatio
    // A rotation of 90 or 270 degrees leaves a non-zero remainder mod 180, so width and height
    // swap. Rotations of 0 and 180 keep them as they are.
    val quarter = (v.unappliedRotationDegrees % 180) != 0
    // 1920×1080 with square pixels gives 1.778 and passes the clamp unchanged. The same frame
    // rotated 90 degrees gives 1080 / 1920 = 0.5625, which is raised to 1.2.
    return (if (quarter) v.height.toFloat() / w else w / v.height)
        .coerceIn(1.2f, 2.6f)
}

/** Live video preview in the hero's top-right corner. */
@Composable
private fun BoxScope.HeroPreview(state: GuideSkinState) {
    // A target aspect is taken from the player's video size, and the displayed aspect animates
    // toward it. The card is laid out in the screen's top-right corner.
    val player = state.player
    // Seeded from the player's current size, so the first frame already has an aspect. The
    // listener below updates it afterwards.
    var target by remember { mutableFloatStateOf(videoAspect(player.videoSize)) }

    // Keyed on the player, so a different player gets a fresh listener. onDispose removes the old
    // listener, so no callback keeps writing target after this leaves composition.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onVideoSizeChanged(v: VideoSize) { target = videoAspect(v) }
        }
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }

    // Animate the displayed aspect ratio towards the latest video aspect.
    val aspect = remember { Animatable(target) }
    // Keyed on target. A new size cancels the running 350 ms animation and starts again from the
    // current value, so the aspect moves smoothly instead of jumping.
    LaunchedEffect(target) {
        aspect.animateTo(target, tween(350, easing = FastOutSlowInEasing))
    }

    // Zoom the shared video slot while the preview is shown.
    DisposableEffect(Unit) {
        // Set to true for as long as the preview stays composed, and reset to false in onDispose
        // when it leaves.
        VideoSlot.zoom = true
        onDispose { VideoSlot.zoom = false }
    }

    // maxWidth inside is the screen width less the 26.dp end padding; on a 960.dp screen that is
    // 934.dp. heroPreviewContent sizes the preview from it.
    BoxWithConstraints(
        Modifier
            .align(Alignment.TopEnd)
            .fillMaxSize()
            .padding(top = 20.dp, end = 26.dp),
    ) {
        heroPreviewContent(aspect, state, player)
    }
}

/**
 * Draws the preview card for state.previewChannel: a shadowed, clipped, bordered box holding
 * PreviewBox and the progress bar. The receiver scope supplies maxWidth.
 */
@Composable
internal fun BoxWithConstraintsScope.heroPreviewContent(
    aspect: Animatable<Float, *>,
    state: GuideSkinState,
    player: ExoPlayer,
) {
    // Width left beside the hero text; the animated scale is capped so the
    // preview never grows past it.
    val available = maxWidth - 26.dp - HeroTextW - 21.dp
    // Dp divided by Dp yields a plain Float. With maxWidth 934.dp, available is 934 - 557 = 377.dp
    // and the cap is 377 / 174 ≈ 2.17. A 1.778 aspect is used as is, while 2.4 is cut to about
    // 2.17.
    val scale = min(aspect.value, available / HeroPreviewH)

    // shadow comes before clip, so the 14.dp elevation shadow draws outside the rounded shape. The
    // border is drawn inside the clipped area.
    Box(
        modifier = Modifier
            .align(Alignment.TopEnd)
            .shadow(
                elevation = 14.dp,
                shape = PreviewShape,
            )
            .clip(PreviewShape)
            .border(0.75.dp, Color(0x24FFFFFF), PreviewShape),
        contentAlignment = Alignment.TopStart,
    ) {
        PreviewBox(
            state.previewChannel, state.nowMs, state.resolver, state.settings,
            state.previewActive, player, state.liveUrl, Modifier, PreviewSkin(
                Color(0xFF050A50),
                0.dp,
                HeroPreviewH,
                scale,
                LegacyPreviewIdle
            ),
        )
        // Composed after PreviewBox, so the bar paints over the video, inset 12.dp from the sides
        // and the bottom.
        LegacyPreviewProgress(state.previewChannel, state.nowMs, 12.dp, 12.dp)
    }
}

/**
 * The grid has a 24.dp header with the date, the dot clock and the time ruler. Below it come up to
 * seven channel rows, starting at state.firstRow.
 */
@Composable
private fun TimelineGrid(state: GuideSkinState, modifier: Modifier) {
    val nowMs = state.nowMs
    val windowStart = state.windowStart
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(RowGap)) {
        // Header: date + clock | time ruler — and the NOW marker on the ruler.
        Row(
            modifier = Modifier.fillMaxWidth().height(24.dp),
            horizontalArrangement = Arrangement.spacedBy(RowGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                modifier = Modifier.width(ColLeft).padding(start = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BasicText(day(nowMs), style = sans09(10.5.sp, Chanl09Colors.muted, false), maxLines = 1)
                LegacyDotClock(nowMs, 19.5.sp)
            }
            // This box takes the width left after ColLeft and RowGap, the same width as each row's
            // track, so ruler labels line up with cell edges.
            BoxWithConstraints(Modifier.weight(1f).fillMaxHeight()) {
                // WINDOW_MS is 90 minutes. Ticks fall at 0, 1/3 and 2/3 of the width, so the
                // window end gets no label.
                val windowEnd = windowStart + WINDOW_MS
                // time ticks every 30 minutes across the 90-minute window
                repeat(3) { i ->
                    BasicText(
                        hmA(windowStart + i * SLOT_MS),
                        modifier = Modifier.offset(x = maxWidth * (i / 3f), y = 5.dp),
                        style = sans09(11.sp, Chanl09Colors.muted),
                        softWrap = false,
                        maxLines = 1,
                    )
                }
                // The NOW marker shows only while nowMs lies in [windowStart, windowEnd), so the end
                // instant is excluded. Its x is the elapsed share of the window times the ruler
                // width, shifted left 4.dp: 45 minutes in gives 2_700_000 / 5_400_000 = 0.5, half the
                // width minus 4.dp.
                if (nowMs in windowStart until windowEnd) {
                    BasicText(
                        "▾",
                        modifier = Modifier.offset(x = maxWidth * ((nowMs - windowStart) / WINDOW_MS.toFloat()) - 4.dp, y = 5.dp),
                        style = sans09(11.sp, Chanl09Colors.liveOutline),
                    )
                }
            }
        }

        // clipToBounds cuts off rows that don't fit in the remaining height instead of letting
        // them draw past the grid.
        Column(Modifier.fillMaxSize().clipToBounds(), verticalArrangement = Arrangement.spacedBy(RowGap)) {
            // drop then take shows at most seven channels from firstRow on; a firstRow past the
            // end gives an empty list and no rows. The selected row is matched by channel number.
            state.channels.drop(state.firstRow).take(7).forEach { ch ->
                TimelineRow(ch, nowMs, windowStart, state.cursorMs, ch.number == state.selected.number, state)
            }
        }
    }
}

// One guide row: the channel column, then a 90-minute timeline of programme cells
// with a live marker at the current time.
@Composable
private fun TimelineRow(
    channel: GuideChannel,
    nowMs: Long,
    windowStart: Long,
    cursorMs: Long,
    isSelected: Boolean,
    s: GuideSkinState,
) {
    // The timeline always spans 90 minutes.
    val windowEnd = WINDOW_MS + windowStart
    // Cells are cached per window start and channel. Changes to nowMs or the cursor recompose the
    // row without recomputing them.
    val cells = remember(windowStart, channel) { channel.cellsIn(windowStart, windowEnd) }
    Row(
        modifier = Modifier.fillMaxWidth().height(44.dp),
        horizontalArrangement = Arrangement.spacedBy(RowGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The channel number has a fixed 28.dp width, so banners start at the same x on every row.
        // The selected row's column gets a faint accent tint.
        Row(
            modifier = Modifier
                .width(ColLeft)
                .fillMaxHeight()
                .background(
                    if (isSelected) Chanl09Colors.accent.copy(alpha = 0.16f) else Chanl09Colors.cellBg,
                    CellShape,
                )
                .padding(start = 9.dp, end = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(7.5.dp),
        ) {
            BasicText(
                text = channel.number.toString(),
                modifier = Modifier.width(28.dp),
                style = legacyDots(15.sp, Chanl09Colors.white),
                softWrap = false,
                maxLines = 1,
            )
            ChannelBanner(channel, isSelected, Modifier.weight(1f).height(30.dp))
        }
        BoxWithConstraints(Modifier.weight(1f).fillMaxHeight()) {
            val trackWidth = maxWidth
            // Same half-open window test as the header marker. The 2.dp line is shifted left 1.dp
            // to centre it: 30 minutes in on a 600.dp track gives 200.dp, so the line spans 199 to
            // 201.dp. It is composed before the cells, so cells drawn later paint over it.
            if (windowStart <= nowMs && nowMs < windowEnd) {
                Box(
                    Modifier
                        .offset(x = (nowMs - windowStart) / WINDOW_MS.toFloat() * trackWidth - 1.dp)
                        .width(2.dp)
                        .fillMaxHeight()
                        .background(Chanl09Colors.live)
                )
            }
            for (cell in cells) {
                // Each cell is clipped to the window. A cell running from 15 minutes before
                // windowStart to 45 minutes after gets start = windowStart and end 45 minutes
                // later. It sits at x 0 with half the track width and is flagged as clipped at its
                // start.
                val start = maxOf(cell.startMs, windowStart)
                val end = minOf(cell.endMs, windowEnd)
                // A cell lying wholly outside the window ends with end not after start and is
                // skipped.
                if (end <= start) continue
                val clippedStart = cell.startMs < windowStart
                // The cursor highlight applies only on the selected row, to the cell whose
                // half-open [startMs, endMs) range contains cursorMs.
                val underCursor = isSelected && cell.startMs <= cursorMs && cursorMs < cell.endMs
                // && binds tighter than ||, so art shows on every row under EVERY_ROW and only on
                // the selected row under SELECTED. The RowGap end padding is taken out of the
                // computed width, which leaves the gap to the next cell.
                ProgramCell(
                    cell,
                    clippedStart,
                    isSelected,
                    underCursor,
                    s.settings.rowArt == RowArt.EVERY_ROW ||
                        s.settings.rowArt == RowArt.SELECTED && isSelected,
                    s.settings.guideEpisodes,
                    Modifier
                        .offset(x = (start - windowStart) / WINDOW_MS.toFloat() * trackWidth)
                        .width((end - start) / WINDOW_MS.toFloat() * trackWidth)
                        .fillMaxHeight()
                        .padding(end = RowGap),
                )
            }
        }
    }
}

@Composable
private fun ChannelBanner(channel: GuideChannel, isSelected: Boolean, modifier: Modifier) {
    // The same bg feeds the gradient overlay below, so the fade always matches the fill, navy or
    // channel colour.
    val bg = if (isSelected) Chanl09Colors.navy else legacyChannelColor(channel)
    Box(
        modifier = modifier.clip(RoundedCornerShape(3.dp)).background(bg),
        contentAlignment = Alignment.CenterStart,
    ) {
        val cover = channel.cover
        // The cover fills the right 70%. The overlay stays solid bg over the left 40% of the
        // banner, then fades to transparent at the right edge, which keeps the name on a plain
        // background.
        if (cover != null) {
            AsyncImage(
                model = cover, contentDescription = null,
                modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight().fillMaxWidth(0.7f),
                contentScale = ContentScale.Crop,
            )
            // Fade the cover into the banner colour from the left
            Box(Modifier.matchParentSize().background(
                Brush.horizontalGradient(0f to bg, 0.4f to bg, 1f to bg.copy(alpha = 0f))
            ))
        }
        // Drawn last, over the cover and overlay, with a soft dark shadow 1px down.
        BasicText(
            text = channel.name,
            modifier = Modifier.padding(horizontal = 6.dp),
            style = sans09(12.sp).copy(
                shadow = Shadow(Color(0x80000000), Offset(0f, 1f), 2f)
            ),
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Builds a subtitle for program entries only. Season 2, episode 5 and a title "Pilot" with a show
 * set give "S2 · E5 · Pilot". With none of these, the first genre and the year are used, e.g.
 * "Drama · 1999"; if both are missing, the empty join becomes null and no subtitle line is drawn.
 */
private fun cellSubtitle(e: GuideEntry): String? {
    if (e.kind != "program") return null
    val parts = listOfNotNull(
        e.season?.let { "S$it" }, e.episode?.let { "E$it" },
        if (e.title != null && e.show != null) e.title else null,
    )
    return (if (parts.isNotEmpty()) parts
    else listOfNotNull(e.genres?.firstOrNull(), e.year?.toString()))
        .joinToString(" · ").ifEmpty { null }
}

/** One program cell. Focused = accent fill (navy text) + a soft outer glow
 *  halo. A ‹ chevron at the left edge marks a cell that started before the
 *  visible window. With showArt on, the entry's backdrop bleeds in as a
 *  faded layer (focused 0.30 / selected 0.90 / idle 0.45). */
@Composable
private fun ProgramCell(
    cell: TimelineCell,
    startedBefore: Boolean,
    isSelected: Boolean,
    focused: Boolean,
    showArt: Boolean,
    showEpisodes: Boolean,
    modifier: Modifier,
) {
    // The heading depends on kind: fixed text for slate and filler, and the entry heading for live
    // entries that have a show. A live entry without a show gets its label plus a no-guide-data
    // note, and every other kind uses its heading.
    val e = cell.entry
    val heading = when (e.kind) {
        "slate" -> "Off air"
        "filler" -> "Bumpers"
        "live" -> if (e.show != null) e.heading else "${e.label} · no guide data"
        else -> e.heading
    }
    // Turning off the guideEpisodes setting removes the subtitle entirely, whatever the entry
    // holds.
    val cellSub = if (!showEpisodes) null else cellSubtitle(e)
    val bg = if (focused) Chanl09Colors.accent else Chanl09Colors.cellBg
    // Drop shadow only on unfocused cells.
    val textShadow = if (focused) {
        null
    } else {
        Shadow(
            color = Color(0x8C000000),
            offset = Offset(0f, 1f),
            blurRadius = 3f,
        )
    }
    // Outer glow around the focused cell, drawn before clip() so it extends
    // past the cell edges.
    Box(
        modifier
            .drawBehind {
                // The glow rect starts 2.25.dp up and left of the cell and is 4.5.dp larger each
                // way, so it reaches 2.25.dp past every edge. Its 8.25.dp corner radius is the
                // cell's 6.dp plus that offset, keeping the halo concentric with CellShape.
                if (focused) {
                    drawRoundRect(
                        color = Chanl09Colors.accent.copy(alpha = 0.35f),
                        topLeft = Offset(-2.25.dp.toPx(), -2.25.dp.toPx()),
                        size = Size(size.width + 4.5.dp.toPx(), size.height + 4.5.dp.toPx()),
                        cornerRadius = CornerRadius(8.25.dp.toPx()),
                    )
                }
            }
            .clip(CellShape)
            .background(bg),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Backdrop art only for program and live entries.
        val art = if (showArt && (e.kind == "program" || e.kind == "live")) e.backdrop else null
        if (art != null) {
            AsyncImage(
                model = art,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight()
                    // Right-aligned, 60% of the cell width, capped at 180dp.
                    .fillMaxWidth(0.6f)
                    .widthIn(max = 180.dp)
                    .alpha(when {
                        // focused is checked first, so a focused cell on the selected row gets
                        // 0.30, not 0.90.
                        focused -> 0.30f
                        isSelected -> 0.90f
                        else -> 0.45f
                    })
                    .legacyFadeInFromLeft(),
            )
        }
        // The ‹ sits 7.dp in. In that case the text column below starts at 19.5.dp instead of
        // 10.5.dp to leave room for it.
        if (startedBefore) {
            BasicText(
                "‹",
                Modifier.padding(start = 7.dp),
                sans09(13.5.sp, if (focused) Chanl09Colors.navy else Chanl09Colors.muted),
            )
        }
        Column(
            Modifier.padding(start = if (startedBefore) 19.5.dp else 10.5.dp, end = 10.5.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Navy text on the accent fill when focused, white otherwise. textShadow is null when
            // focused, so only unfocused text gets the dark shadow.
            BasicText(
                heading, Modifier, if (focused) {
                    sans09(14.sp, Chanl09Colors.navy).copy(shadow = textShadow)
                } else {
                    sans09(14.sp, Chanl09Colors.white).copy(shadow = textShadow)
                },
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
            // Optional subtitle line under the heading.
            if (cellSub != null) {
                // Subtitle at 10.5.sp, in navy at 75% alpha on a focused cell and muted otherwise,
                // with the same shadow rule as the heading.
                BasicText(
                    cellSub, Modifier, sans09(
                        10.5.sp,
                        if (focused) Chanl09Colors.navy.copy(alpha = 0.75f) else Chanl09Colors.muted,
                        false,
                    ).copy(shadow = textShadow),
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                )
            }
        }
    }
}

/**
 * Legacy banner — three vertically stacked bands: channel header, info strip and hint legend.
 */
@Composable
fun LegacyBanner(
    s: BannerState,
    sans: (TextUnit, Color, Boolean) -> TextStyle,
    numberWidth: Dp?,
    liveWithShow: Boolean,
) {
    // Channel, entry and nowMs are read from BannerState once. The sans factory, numberWidth and
    // liveWithShow let callers vary the font, the number column width and whether live entries
    // with a show get a duration line.
    val channel = s.channel
    val entry = s.entry
    val now = s.nowMs
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.align(Alignment.TopStart).fillMaxWidth()) {
            // ── Band 1: gradient header. Tile + number/name + heading + language + chevron ──
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(112.dp)
                    .background(Brush.verticalGradient(listOf(BandTop, BandBottom))),
            ) {
                Row(
                    Modifier.fillMaxSize().padding(start = 30.dp, end = 34.dp),
                    horizontalArrangement = Arrangement.spacedBy(18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Channel tile: 105×81
                    ChannelTile(channel, sans, Modifier.width(105.dp).height(81.dp))
                    // Number + name stacked
                    Column(
                        (if (numberWidth != null) Modifier.width(numberWidth) else Modifier)
                            .padding(bottom = 14.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        // The number and name column has a fixed width when numberWidth is given,
                        // so the heading to its right starts at the same x for short and long
                        // numbers. When numberWidth is null, the column wraps its content.
                        BasicText(channel.number.toString(), style = legacyDots(40.sp, Chanl09Colors.accent))
                        BasicText(
                            channel.name,
                            style = sans(13.sp, Chanl09Colors.muted, true),
                            maxLines = 1,
                        )
                    }
                    // Heading; "Off air" for slates or a missing entry
                    BasicText(
                        (if (entry?.kind == "slate") "Off air" else entry?.heading) ?: "Off air",
                        style = sans(26.sp, Chanl09Colors.white, true),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier
                            .weight(1f)
                            .align(Alignment.Bottom)
                            .padding(bottom = 20.dp),
                    )
                    // Language — only if known
                    val lang = s.language
                    // The language text is composed only when s.language is non-null. When it is
                    // absent, the weighted heading takes its space.
                    if (lang != null) {
                        BasicText(
                            lang,
                            style = sans(14.sp, Chanl09Colors.muted, false),
                            modifier = Modifier.align(Alignment.Bottom).padding(bottom = 10.dp),
                        )
                    }
                }
                // Expand chevron
                Chevron(
                    Color.White,
                    Modifier.align(Alignment.CenterEnd).padding(end = 10.dp).alpha(0.45f),
                )
            }

            // ── Band 2: light strip of pills ──
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .background(StripBg)
                    .padding(horizontal = 3.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Day + time  (255 wide)
                Pill(Modifier.width(255.dp), Alignment.Center) {
                    // Day and time for now, in a pill with a fixed width of 255.dp.
                    BasicText(day(now) + " · " + hmA(now), style = sans(16.sp, Chanl09Colors.navy, true))
                }
                // Remaining / running late  (fills)
                Pill(Modifier.weight(1f), Alignment.CenterStart) {
                    // Order matters: a missing entry, a slate and a live entry not qualifying for
                    // a duration line return empty text before the time checks. Once now reaches
                    // endMs, the pill shows the scheduled length with "running long" rather than a
                    // negative time left; otherwise it shows the length and the minutes left.
                    val text = when {
                        entry == null -> ""
                        entry.kind == "slate" -> ""
                        entry.kind == "live" && !(liveWithShow && entry.show != null) -> ""
                        // Past slot end — the air is running behind the schedule.
                        now >= entry.endMs -> minutes(entry.endMs - entry.startMs).toString() + " min · running long"
                        else -> "${minutes(entry.endMs - entry.startMs)} min · ${minutes(entry.endMs - now)} left"
                    }
                    BasicText(text, style = sans(16.sp, Chanl09Colors.navy, true), maxLines = 1)
                }
                // Episode code  (225)
                Pill(Modifier.width(225.dp), Alignment.CenterEnd) {
                    // Empty text when there is no entry or no episode code; the pill keeps its
                    // 225.dp width either way.
                    BasicText(entry?.episodeCode ?: "", style = sans(16.sp, Chanl09Colors.navy, true))
                }
                // Trailing pill  (112)
                Pill(Modifier.width(112.dp), Alignment.Center) {
                    // Fixed audio and captions glyphs, drawn the same for every entry.
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) { RemoteIcon(Glyph.AUDIO, Chanl09Colors.navy, 16.dp); RemoteIcon(Glyph.CC, Chanl09Colors.navy, 16.dp) }
                }
            }

            // ── Band 3: hints legend ──
            Box(
                Modifier
                    .padding(start = 66.dp, top = 6.dp, end = 66.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(6.dp))
                    .background(LegendBg)
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            ) {
                Row(
                    Modifier,
                    horizontalArrangement = Arrangement.spacedBy(22.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Hint(Glyph.OK, "Info", sans)
                    Hint(Glyph.OK, "Hold for options", sans)
                    Hint(Glyph.UP_DOWN, "Channels", sans)
                    // The weighted Spacer takes all free width, pushing the chevron group to the
                    // legend's right edge.
                    Spacer(Modifier.weight(1f))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Chevron(Chanl09Colors.muted)
                        BasicText(
                            "Audio, subtitles, sources",
                            style = sans(13.sp, Chanl09Colors.muted, false),
                        )
                    }
                }
            }
        }
    }
}

/*
 * The channel's logo on a rounded tile; without a logo, the channel's name
 * centred on its legacy colour.
 */
@Composable
private fun ChannelTile(
    channel: GuideChannel,
    sans: (TextUnit, Color, Boolean) -> TextStyle,
    modifier: Modifier,
) {
    // With a logo URL the tile stays transparent and the image fits inside a 4.dp inset. Without
    // one, the tile takes the channel's legacy colour and shows the name centred on up to two
    // lines.
    val url = channel.logo?.url
    Box(
        modifier
            .clip(RoundedCornerShape(7.dp))
            .background(if (url == null) legacyChannelColor(channel) else Color.Transparent),
        contentAlignment = Alignment.Center,
    ) {
        if (url != null) {
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().padding(4.dp),
                contentScale = ContentScale.Fit,
            )
        } else {
            BasicText(
                channel.name,
                Modifier.padding(6.dp),
                style = sans(12.sp, Chanl09Colors.white, true).copy(textAlign = TextAlign.Center),
                maxLines = 2,
            )
        }
    }
}

// A full-height rounded box on the pill background, padded left and right.
@Composable
private fun RowScope.Pill(modifier: Modifier, align: Alignment, content: @Composable () -> Unit) {
    // fillMaxHeight fills the strip's 44.dp less its 4.dp top and bottom padding, giving 36.dp
    // pills. clip comes before background, so the fill takes the rounded shape.
    Box(
        modifier
            .fillMaxHeight()
            .clip(RoundedCornerShape(6.dp))
            .background(PillBg)
            .padding(horizontal = 14.dp),
        contentAlignment = align,
    ) {
        content()
    }
}

// A muted icon followed by its label.
@Composable
private fun Hint(glyph: Glyph, label: String, sans: (TextUnit, Color, Boolean) -> TextStyle) {
    // A 12.dp icon and a 13.sp label, both muted and 6.dp apart.
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RemoteIcon(glyph, Chanl09Colors.muted, 12.dp)
        BasicText(label, style = sans(13.sp, Chanl09Colors.muted, false))
    }
}

// A right-pointing chevron stroked in the given colour.
@Composable
private fun Chevron(color: Color, modifier: Modifier = Modifier) {
    // Default size is 6×10.dp. The path runs from the top-left corner to the middle of the right
    // edge and back to the bottom-left, forming an open V stroked 1.8.dp wide.
    Canvas(modifier.width(6.dp).height(10.dp)) {
        val path = Path()
        path.moveTo(0f, 0f)
        path.lineTo(size.width, size.height / 2f)
        path.lineTo(0f, size.height)
        drawPath(path, color, style = Stroke(1.8.dp.toPx()))
    }
}
