package app.chanl.tv.ui

import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import app.chanl.tv.data.AppSettings
import app.chanl.tv.data.GuideChannel
import app.chanl.tv.data.GuideEntry
import app.chanl.tv.data.RowArt
import app.chanl.tv.data.TimelineCell
import app.chanl.tv.data.airingAt
import app.chanl.tv.data.cellsIn
import app.chanl.tv.data.clipAt
import app.chanl.tv.data.nextAfter
import app.chanl.tv.data.programAt
import app.chanl.tv.streams.ExternalSubtitle
import app.chanl.tv.streams.Stream
import app.chanl.tv.streams.StreamResolver
import app.chanl.tv.streams.TrackLanguages
import app.chanl.tv.streams.standIn
import app.chanl.tv.streams.withRest
import app.chanl.tv.ui.skins.GuideSkinState
import app.chanl.tv.ui.skins.Skins
import coil3.compose.AsyncImage
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Look-ahead limit for the time cursor: 12 × 3,600,000 = 43,200,000 ms past now, enforced by the
 * LEFT/RIGHT handler and by step.
 */
private const val MAX_AHEAD_MS = 12 * 3_600_000L
/**
 * windowStart is rounded down to a multiple of this, and the ruler spaces its three ticks by it.
 */
private const val SLOT_MS = 30 * 60_000L            // granularity: 30 min
/**
 * The visible span of the grid and ruler, three slots; positions map ms onto width by dividing by
 * this, so a 30-minute programme covers one third of a row.
 */
private const val WINDOW_MS = 90 * 60_000L

/**
 * Height of the hero band, which is drawn only outside split mode.
 */
private val TopH = 259.dp
private val TopPadTop = 22.dp
private val TopPadSide = 29.dp
private val RulerH = 28.dp
private val RowH = 42.dp            // one row per channel
/**
 * Width of each row's number-and-name column and of the ruler's day cell, so ruler ticks line up
 * with the cell area beside it.
 */
private val ColLeft = 182.dp

/**
 * Tab indices used throughout match this order; ChanlTopBar treats indices 0 and 1 differently for
 * its Back hint.
 */
val Tabs = listOf("Live", "Favorites", "Plugins", "Settings")

// Preview frame footprint. Width clamps to this, so wider sources fit inside the same
// footprint instead of growing it.
private val PreviewW = 374.4.dp
/**
 * The frame height is fixed and its width is height × aspect, capped at PreviewW; at 16:9, 210.6 ×
 * 16/9 = 374.4, which fills the footprint exactly.
 */
private val PreviewH = 210.6.dp
/**
 * Shared by the shadow, clip and border of the preview frame so all three follow the same corners.
 */
private val PreviewShape = RoundedCornerShape(8.5.dp)
/**
 * Horizontal gap between the preview's right edge and the hero text, equal to the top padding.
 */
private val PreviewGap = TopPadTop

// The guide screen. A skin with its own guide renders the whole presentation;
// otherwise the hero area, the timeline grid and the live preview are laid out
// here. Back and the menu button open the side panel.
@Composable
fun GuideScreen(
    tab: Int,
    channels: List<GuideChannel>,
    nowMs: Long,
    selectedNumber: Int,
    settings: AppSettings,
    resolver: StreamResolver?,
    onSelect: (Int) -> Unit,
    onWatch: (Int) -> Unit,
    onHold: (Int) -> Unit,
    onGoTab: (Int) -> Unit,
    onExit: () -> Unit,
    menuOpen: Boolean,
    player: ExoPlayer,
    liveUrl: suspend (String) -> String? = { null },
    split: Boolean = false,
) {
    // Falls back to the first channel when selectedNumber is not in the list; null only when the
    // list is empty.
    val selected = channels.firstOrNull { it.number == selectedNumber } ?: channels.firstOrNull()
    // the channel last picked for watching
    val previewNumberState = remember { mutableIntStateOf(selectedNumber) }
    // Seeded once from selectedNumber and changed only by pick or by the panel key handler, so
    // moving the selection alone does not change which channel the preview plays.
    var previewNumber by previewNumberState
    // Falls back to the selected channel when the previewed number is no longer in the list.
    val chosen = channels.firstOrNull { it.number == previewNumber } ?: selected
    // timeshift "now" while the user navigates the guide's time axis (null = live)
    val previewMsState = remember { mutableStateOf<Long?>(null) }
    // Null means live; a value is a future instant the user scrolled to.
    var previewMs by previewMsState
    // The active skin may supply its own guide composable; it is used only when there are
    // channels, so an empty list shows EmptyFavorites even under a skin.
    val guide = Skins.byId(settings.skin).guide
    val skinned = guide != null && channels.isNotEmpty()
    // Held as state objects, not only delegates, because GuideKeyHandler receives and writes the
    // holders themselves.
    val panelOpenState = remember { mutableStateOf(false) }
    var panelOpen by panelOpenState
    // Reset to the current tab every time the panel opens.
    val panelTabState = remember { mutableIntStateOf(tab) }
    var panelTab by panelTabState
    // exit confirmation: two Back presses within a couple of seconds to leave
    val exitArmedState = remember { mutableStateOf(false) }
    var exitArmed by exitArmedState

    // Used as the grid's watch action: records the channel as the preview target before asking the
    // caller to tune it.
    fun pick(number: Int) {
        previewNumber = number
        onWatch(number)
    }

    // Disarms exit too, so the first Back after closing opens the panel again instead of leaving.
    fun closePanel() {
        panelOpen = false
        exitArmed = false
    }

    // Keyed on exitArmed: arming starts a 2-second timer that disarms; disarming earlier cancels
    // the running timer and the restarted effect does nothing.
    LaunchedEffect(exitArmed) {
        if (exitArmed) {
            delay(2_000)
            exitArmed = false
        }
    }
    // Disabled while the menu is open. The first Back opens the panel on the current tab and arms
    // exit; a second Back within 2 seconds calls onExit.
    BackHandler(enabled = !menuOpen) {
        if (exitArmed) {
            onExit()
        } else {
            panelTab = tab
            panelOpen = true
            exitArmed = true
        }
    }
    // Lets the screen itself hold focus so its key handler keeps receiving keys when no row is
    // focusable.
    val screenFocus = remember { FocusRequester() }
    // the screen itself takes focus only when nothing inside it is focusable
    val holdFocus = (skinned || panelOpen || channels.isEmpty()) && !menuOpen
    // set once a held OK has fired its hold action, so the release doesn't also tune
    val heldState = remember { mutableStateOf(false) }
    // Shared with GuideKeyHandler through heldState, so a hold started in one handler is
    // recognised by the other.
    var heldKey by heldState
    // Index of the first of six visible rows; only the skin state reads it.
    var scroll by remember { mutableIntStateOf(0) }
    // keep the chosen row inside the six visible rows
    val row = channels.indexOf(selected).coerceAtLeast(0)
    // Scrolls just enough to keep the selection in view: with scroll 0 and row 8, scroll becomes 3
    // so rows 3–8 show; moving to row 2 then sets scroll to 2.
    if (row < scroll) scroll = row
    if (row >= scroll + 6) scroll = row - 5

    // Re-runs when focus ownership, tab or panel change; runCatching absorbs the failure when the
    // requester is not attached to a focusable node yet.
    LaunchedEffect(holdFocus, tab, panelOpen) {
        if (holdFocus) runCatching { screenFocus.requestFocus() }
    }

    // A stored time counts only while it is still ahead of the clock: if the cursor sits at 10:30
    // and now reaches 10:31, previewAt becomes now and the guide reads as live again.
    val previewAt = previewMs?.takeIf { it > nowMs } ?: nowMs
    val previewing = previewAt > nowMs
    // render time: the preview point, rounded down to the current 30-min slot
    val windowStart = previewAt - previewAt % SLOT_MS

    // Reveal state keyed by the selected channel number, -1 when there is none; the hero backdrop
    // and the grid read the same instance.
    val reveal = rememberReveal(selected?.number ?: -1, settings)
    // Computed once here and handed to both HeroPanel and HeroPreview so the text block and the
    // frame follow the same animated value.
    val previewAspect = rememberPreviewAspect(player)

    Box(
        Modifier
            .fillMaxSize()
            .background(Retro.background),
    ) {
        // onPreviewKeyEvent runs before the focused row's own handlers, which is how LEFT/RIGHT
        // move the time axis while a grid row holds focus.
        val screen = Modifier.fillMaxSize()
            .focusRequester(screenFocus)
            .onPreviewKeyEvent { event ->
                if (menuOpen) return@onPreviewKeyEvent false
                // Actions fire on KeyDown, but the branches return true for both down and up so
                // the matching release never reaches a row.
                val down = event.type == KeyEventType.KeyDown
                // Menu opens the panel without arming exit, unlike Back.
                if (event.key == Key.Menu) {
                    if (down) {
                        panelTab = tab
                        panelOpen = true
                        exitArmed = false
                    }
                    return@onPreviewKeyEvent true
                }
                // With the panel open every key goes to GuideKeyHandler, which receives the state
                // holders so it can change selection, panel, exit, cursor and hold state.
                if (panelOpen) {
                    return@onPreviewKeyEvent GuideKeyHandler(
                        menuOpen, tab, onGoTab, skinned, row, channels, onSelect, selected, panelOpenState, panelTabState,
                        exitArmedState, nowMs, previewAt, previewMsState, heldState, onHold, onWatch, previewNumberState,
                    )(event)
                }
                when (event.key) {
                    // LEFT/RIGHT move the time axis one slot, from live up to the look-ahead limit
                    Key.DirectionLeft, Key.DirectionRight -> {
                        if (down) {
                            // From live at 10:10, RIGHT stores 10:40; LEFT from 10:40 gives 10:10,
                            // which equals now and so is stored as null (live). The result is kept
                            // within now to now + 12 h.
                            val step = if (event.key == Key.DirectionRight) SLOT_MS else -SLOT_MS
                            val next = (previewAt + step).coerceIn(nowMs, nowMs + MAX_AHEAD_MS)
                            previewMs = if (next > nowMs) next else null
                        }
                        true
                    }
                    Key.DirectionUp, Key.DirectionDown -> {
                        // Without a skin, UP/DOWN pass through to the LazyColumn so focus moves
                        // between rows, and row focus reports the selection.
                        if (!skinned) return@onPreviewKeyEvent false
                        if (down) {
                            // At either end getOrNull yields null, so the selection stays put but
                            // the key is still consumed.
                            val next = if (event.key == Key.DirectionUp) row - 1 else row + 1
                            channels.getOrNull(next)?.let { onSelect(it.number) }
                        }
                        true
                    }
                    // OK tunes on release; holding it peeks instead
                    Key.DirectionCenter, Key.Enter -> {
                        // Without a skin, OK passes through to the focused row, whose handler does
                        // its own click/hold split.
                        if (!skinned || selected == null) return@onPreviewKeyEvent false
                        if (down) {
                            // A repeat count above zero means the key is being held; only the
                            // first repeat fires onHold. A release after a hold just clears the
                            // flag, and a release without one tunes through pick.
                            if (event.nativeKeyEvent.repeatCount > 0 && !heldKey) {
                                heldKey = true
                                onHold(selected.number)
                            }
                        } else if (heldKey) {
                            heldKey = false
                        } else {
                            pick(selected.number)
                        }
                        true
                    }
                    else -> false
                }
            }
            .focusable(holdFocus)
        Column(
            modifier = screen,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The skin gets the whole state bundle; !menuOpen is passed as its active flag so
            // playback can idle while the menu covers the screen.
            if (skinned && selected != null && guide != null) {
                // the whole presentation belongs to the active skin
                guide(
                    GuideSkinState(
                        channels,
                        selected,
                        chosen ?: selected,
                        scroll,
                        nowMs,
                        previewAt,
                        windowStart,
                        settings,
                        resolver,
                        !menuOpen,
                        player,
                        liveUrl,
                    ),
                )
            } else if (channels.isEmpty()) {
                // Takes the remaining height below whatever sits above it in the column.
                EmptyFavorites(Modifier.weight(1f))
            } else {
                // In split mode the hero is not drawn in this column; it is published to
                // DualScreen.top further down.
                if (selected != null && !split) {
                    Box(
                        modifier = Modifier.fillMaxWidth().height(TopH),
                    ) {
                        // The backdrop follows the programme at the cursor, not the one airing
                        // now.
                        HeroBackdrop(selected.programAt(previewAt)?.entry, settings, reveal.flipping)
                        HeroPanel(selected, previewAt, nowMs, previewing, settings.heroArt, previewAspect, Modifier.fillMaxSize())
                    }
                }

                // key(tab) rebuilds the grid on a tab change, which resets its LazyListState to
                // the initial index and its focus requester.
                key(tab) {
                    TimelineGrid(
                        channels,
                        nowMs,
                        windowStart,
                        previewAt,
                        selected?.number ?: -1,
                        settings,
                        reveal,
                        panelOpen || menuOpen,
                        onSelect,
                        ::pick,
                        onHold,
                        Modifier.weight(1f),
                    )
                }
            }
        }

        // Drawn after the column in the outer Box, so the frame overlays the hero band at
        // top-start; HeroPanel measures its text to start right of it.
        if (!skinned && selected != null && !split) {
            HeroPreview(chosen ?: selected, nowMs, resolver, settings, !menuOpen, player, liveUrl, previewAspect)
        }

        // Split mode moves the hero and preview to the other screen's top half.
        if (split) {
            // the split view's top half shows the hero and its live preview
            val top: @Composable () -> Unit = {
                val aspect = rememberPreviewAspect(player)
                Box(Modifier.fillMaxSize()) {
                    if (selected != null) {
                        HeroPanel(selected, previewAt, nowMs, previewing, settings.heroArt, aspect, Modifier.fillMaxSize())
                        HeroPreview(chosen ?: selected, nowMs, resolver, settings, !menuOpen, player, liveUrl, aspect)
                    }
                }
            }
            // SideEffect republishes the lambda after every successful composition so DualScreen
            // holds the latest captured values; leaving composition clears it.
            SideEffect { DualScreen.top = top }
            DisposableEffect(Unit) { onDispose { DualScreen.top = null } }
        }

        // Picking a tab closes the panel and disarms exit, and calls onGoTab only when the picked
        // tab differs.
        SidePanel(panelOpen, panelTab, exitArmed, { closePanel(); if (it != tab) onGoTab(it) }, ::closePanel)
    }
}

// Top brand strip: chanl wordmark plus the tab row.
@Composable
fun ChanlTopBar(tab: Int, nowMs: Long, focused: Boolean = false, hint: String? = null) {
  // Fixed 38 dp strip: wordmark, tab labels with the remote hint, then the clock pushed to the
  // end.
  Row(
    Modifier.fillMaxWidth().height(38.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Box(
      Modifier.background(Retro.accent).padding(horizontal = 9.dp, vertical = 1.dp),
      contentAlignment = Alignment.TopStart,
    ) { BasicText("chanl", style = headline(19.sp, Retro.navy)) }
    Spacer(Modifier.width(14.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(13.dp), verticalAlignment = Alignment.CenterVertically) {
      Tabs.forEachIndexed { i, t ->
        val sel = i == tab
        // The selected tab is an inverted chip while the context row has focus; otherwise an
        // underline marks it.
        if (sel && focused) {
          // Selected tab while the context row is focused: inverted accent chip.
          Box(
            Modifier.background(Retro.accent).padding(horizontal = 6.dp, vertical = 1.dp),
            contentAlignment = Alignment.TopStart,
          ) { BasicText(t, style = sans(body, Retro.navy)) }
        } else {
          Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
            BasicText(t, style = sans(body, if (sel) Retro.tx else Retro.on2))
            // Unselected tabs keep a 0-width underline box so every label column has the same
            // height.
            Box(Modifier.width(if (sel) 24.dp else 0.dp).height(1.5.dp).background(Retro.accent))
          }
        }
      }
      // Without a hint or focus, the first two tabs show the Back glyph instead of left/right.
      if (hint == null && !focused) {
        if (tab <= 1) {
          RemoteHint(Glyph.BACK, "tabs", Retro.on2)
        } else {
          RemoteHint(Glyph.LEFT_RIGHT, "tabs", Retro.on2)
        }
      } else {
        // With a hint or focus, the left/right glyph is shown with the hint text, or "tabs" when
        // only focus applies.
        RemoteHint(Glyph.LEFT_RIGHT, hint ?: "tabs", Retro.on2)
      }
    }
    // Absorbs the free width so the clock sits at the far end.
    Spacer(Modifier.weight(1f))
    ClockStack(nowMs)
  }
}

// Placeholder shown when no channels have been added to favorites yet.
@Composable
private fun EmptyFavorites(modifier: Modifier) {
    // The caller's modifier carries the column weight, so the card fills the space left under the
    // top content.
    Box(
        modifier.fillMaxWidth().padding(TopPadSide).background(Retro.panel, RoundedCornerShape(22.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            BasicText("No favorites yet", style = sans(18.sp, Retro.hi))
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                BasicText("On the Live tab, hold", style = sans(body, Retro.muted, false))
                RemoteIcon(Glyph.OK, color = Retro.muted, size = 12.dp)
                BasicText("on a channel and pick \"Add to favorites\"", style = sans(body, Retro.muted, false))
            }
        }
    }
}

/**
 * The top band of the guide: title, schedule info, description and a progress bar for the
 * programme under the cursor, placed right of the preview, with the clock in the top-end corner.
 */
@Composable
private fun HeroPanel(
    channel: GuideChannel,
    cursorMs: Long,
    nowMs: Long,
    later: Boolean,
    overArt: Boolean,
    previewAspect: Animatable<Float, AnimationVector1D>,
    modifier: Modifier,
) {
    // Describes the programme at the time cursor, which differs from the preview's airing when the
    // user has scrolled ahead.
    val airing = channel.programAt(cursorMs)
    val entry = airing?.entry
    // Backdrop art behind the hero text gets a shadow for legibility.
    val shadow = if (overArt && entry?.backdrop != null) heroShadow(Retro.on) else null

    // Measure the block into the width right of the preview plus gap, and place it there.
    val placement = modifier.clipToBounds().layout { measurable, constraints ->
        val preview = previewRight(previewAspect.value) + PreviewGap.roundToPx()
        // At density 1 with a 4:3 video: frame width 211 × 1.333 ≈ 281 px, right edge 29 + (374 +
        // 281) / 2 = 356, plus the 22 px gap gives 378, and the text gets maxWidth − 378, never
        // below 0.
        val width = (constraints.maxWidth - preview).coerceAtLeast(0)
        // The block is forced to exactly the leftover width and the full height, even when that
        // width is 0.
        val placeable = measurable.measure(Constraints.fixed(width, constraints.maxHeight))
        // Reports the full incoming size and places the block at the preview's right edge; reading
        // previewAspect here means each animation frame only re-lays-out.
        layout(constraints.maxWidth, constraints.maxHeight) { placeable.place(preview, 0) }
    }.padding(top = TopPadTop, end = TopPadSide, bottom = 15.dp)

    Box(modifier = placement) {
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
            // Title: the entry's heading, "off air" for slates or gaps. A long title steps down a size.
            val title = if (entry != null) {
                (if (entry.kind == "slate") "off air" else entry.heading) ?: "off air"
            } else {
                "off air"
            }
            // Titles longer than 16 characters drop from 50 sp to 37 sp; at most two lines, then
            // an ellipsis.
            BasicText(
                text = title,
                modifier = Modifier.padding(end = 150.dp), // leave the clock gutter clear of the title
                style = headline((if (title.length > 16) 37.sp else 50.sp), Retro.on).copy(shadow = shadow),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            // Everything below the title needs an entry; gaps show only the title and the clock.
            if (entry != null) {
                // The entry's title is added to the description only when the entry has a show
                // set.
                val showName = entry.title.takeIf { entry.show != null }
                // Info line: time range · episode code · runtime.
                val info = listOfNotNull(
                    "${hm(entry.startMs)}–${hm(entry.endMs)}",
                    entry.episodeCode,
                    "${minutes(entry.endMs - entry.startMs)} min",
                ).joinToString(" · ")
                // Episode code is dropped by listOfNotNull when absent, leaving "start–end · N
                // min".
                BasicText(
                    text = info,
                    modifier = Modifier.padding(top = 8.dp),
                    style = text(13.5.sp, Retro.tx).copy(shadow = shadow),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // Description: for shows, the title ahead of the overview.
                val description = listOfNotNull(showName, entry.overview).joinToString(". ")
                // Entries with neither part give an empty string and skip the description.
                if (description.isNotBlank()) {
                    BasicText(
                        text = description,
                        modifier = Modifier.padding(top = 11.dp).widthIn(max = 461.dp),
                        style = text(18.sp, Retro.on, FontWeight.Normal).copy(
                            shadow = shadow,
                            lineHeight = 24.sp,
                        ),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 3,
                    )
                }
                // Pushes the progress row to the bottom of the band whatever the text height above
                // it.
                Spacer(Modifier.weight(1f)) // absorb slack so the meta row pins to the block's base

                // Timing and progress use the clock, not the cursor, so a programme scrolled to in
                // the future reads "starts in" with an empty bar.
                val minLeft = minutes(entry.endMs - nowMs)
                // When minLeft is 0 or less the programme has ended by the clock, and the label
                // falls back to the channel's next airing; with none, the label is null and
                // hidden.
                val remaining = when {
                    entry.startMs > nowMs -> "starts in ${minutes(entry.startMs - nowMs + 59_999L)} min"
                    minLeft > 0 -> "$minLeft min left"
                    else -> channel.nextAfter(nowMs)?.let { "break · next at ${hm(it.startMs)}" }
                }
                // Example: start 10:00, end 11:00, now 10:15 gives 900,000 / 3,600,000 = 0.25 of
                // the bar filled.
                val progress =
                    if (entry.startMs > nowMs) 0f else ((nowMs - entry.startMs).toFloat() / (entry.endMs - entry.startMs)).coerceIn(0f, 1f)
                // Progress bar with the remaining-time label beside it.
                Row(horizontalArrangement = Arrangement.spacedBy(11.5.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f).height(6.5.dp).background(Retro.on.copy(alpha = 0.25f))) {
                        // The fill width is the progress fraction of the track width.
                        Box(Modifier.fillMaxWidth(progress).fillMaxHeight().background(Retro.pole))
                    }
                    if (remaining != null) BasicText(text = remaining, style = text(11.5.sp, Retro.on))
                }
            }
        }
        // Overlays the top-end corner; the title's end padding keeps text from running under it.
        Clock(ms = nowMs, size = 40.sp, modifier = Modifier.align(Alignment.TopEnd))
    }
}

/**
 * Frame width in px: rounded height × aspect, capped at the footprint. At density 1 a 2.35 video
 * gives 496, capped to 374; a 4:3 video gives 281.
 */
private fun Density.previewWidth(aspect: Float): Int = (PreviewH.roundToPx() * aspect)
    .roundToInt()
    .coerceAtMost(PreviewW.roundToPx())

/**
 * The frame is centred in the footprint, so its right edge is the left padding plus half the
 * footprint plus half the frame width.
 */
private fun Density.previewRight(aspect: Float): Int =
    TopPadSide.roundToPx() + (PreviewW.roundToPx() + previewWidth(aspect)) / 2

/** The video's display aspect ratio, clamped to 1.2–2.6; 16:9 when the size is unknown. */
internal fun videoAspect(video: VideoSize): Float {
    // A zero dimension means no frame size is known yet, so 16:9 is assumed.
    if (video.width == 0 || video.height == 0) return 16f / 9f
    // Applies the pixel aspect: 1440 × 1080 stored with pixel ratio 1.333 displays as 1920 / 1080
    // ≈ 1.78.
    val w = video.width * video.pixelWidthHeightRatio
    // Rotated streams report pre-rotation dims; portrait content must read portrait.
    val display = if (video.unappliedRotationDegrees % 180 != 0) video.height.toFloat() / w else w / video.height
    // Out-of-range ratios are clamped, so the 0.5625 above becomes 1.2 and a 3:1 source becomes
    // 2.6.
    return display.coerceIn(1.2f, 2.6f)
}

/**
 * The video's true shape, animated on change.
 */
@Composable
private fun rememberPreviewAspect(player: ExoPlayer): Animatable<Float, AnimationVector1D> {
    // Seeded from the player's current size so a video already playing does not animate in from a
    // default.
    val aspect = remember { mutableFloatStateOf(videoAspect(player.videoSize)) }
    // The listener lives as long as this player instance; a different player removes it and
    // registers a new one.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                aspect.floatValue = videoAspect(videoSize)
            }
        }
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }
    // Created once at the starting ratio; later changes arrive only through animateTo.
    val animated = remember { Animatable(aspect.floatValue) }
    // Each new target relaunches the effect, cancelling an unfinished animation and tweening from
    // wherever it stopped over 350 ms.
    LaunchedEffect(aspect.floatValue) { animated.animateTo(aspect.floatValue, tween(350, easing = FastOutSlowInEasing)) }
    return animated
}

/**
 * The hero preview. Width derives from the frame's height, ratio from the video —
 * layout only, so a resolution change re-lays-out instead of recomposing.
 */
@Composable
private fun BoxScope.HeroPreview(
    channel: GuideChannel,
    nowMs: Long,
    resolver: StreamResolver?,
    settings: AppSettings,
    active: Boolean,
    player: ExoPlayer,
    liveUrl: suspend (String) -> String?,
    aspect: Animatable<Float, *>,
) {
    // The frame is measured at the derived width but reports the full footprint width, so siblings
    // keep their place; a 281 px frame in a 374 px footprint is placed at x = 46.
    val mod = Modifier
        .align(Alignment.TopStart)
        .padding(start = TopPadSide, top = TopPadTop)
        .layout { measurable, _ ->
            val height = PreviewH.roundToPx()
            val width = previewWidth(aspect.value)
            val placeable = measurable.measure(Constraints.fixed(width, height))
            // Place inside the full footprint, never past it.
            layout(PreviewW.roundToPx(), height) {
                // Centred horizontally within the full frame width.
                placeable.place((PreviewW.roundToPx() - width) / 2, 0)
            }
        }
        .shadow(14.dp, PreviewShape)
        .clip(PreviewShape)
        .border(0.75.dp, Color(0x24FFFFFF), PreviewShape)
    // Shadow, clip and 0.75 dp border are applied after the layout step, so they follow the
    // measured frame, not the footprint.
    Box(modifier = mod, contentAlignment = Alignment.TopStart) {
        PreviewBox(channel, nowMs, resolver, settings, active, player, liveUrl, Modifier.fillMaxSize())
    }
}

/**
 * Preview panel for the channel's current airing: reuses the shared player when it already
 * shows this airing, otherwise tunes a live feed, a clip break or resolved streams, and shows
 * a still and a status line until the video renders.
 */
@Composable
fun PreviewBox(
    channel: GuideChannel,
    nowMs: Long,
    resolver: StreamResolver?,
    settings: AppSettings,
    active: Boolean,
    player: ExoPlayer,
    liveUrl: suspend (String) -> String?,
    modifier: Modifier,
    skin: PreviewSkin? = null,
    /** Turns off the video slot's zoom while this preview is shown. */
    fit: Boolean = false,
) {
    // The preview plays what airs now on the channel, regardless of the guide's time cursor.
    val airing = channel.airingAt(nowMs)
    val entry = airing?.entry
    // These states are kept as holders because playPreview, PreviewPlayerListener and launched
    // coroutines write them outside composition.
    val renderedState = remember { mutableStateOf(false) }
    var rendered by renderedState
    val reconnectState = remember { mutableStateOf("") }
    var reconnect by reconnectState
    val streamsState = remember { mutableStateOf(listOf<Stream>()) }
    var streams by streamsState
    val scope = rememberCoroutineScope()
    val attemptState = remember { mutableIntStateOf(0) }
    var liveAttempt by attemptState
    val subsState = remember { mutableStateOf<List<ExternalSubtitle>>(emptyList()) }
    var externalSubs by subsState

    val preferredSubtitle = TrackLanguages.subtitleFor(channel)

    // Starts candidate [index] of the resolved streams; [standIn] is set when a cached
    // substitute airing is played instead of [entry].
    fun play(index: Int, entry: GuideEntry, standIn: GuideEntry? = null) = playPreview(
        channel, player, streamsState, resolver, scope, reconnectState, preferredSubtitle, attemptState, subsState,
        index, entry, standIn,
    )

    // Keyed on player and channel number: switching channel installs a fresh listener and
    // LiveReconnect, and disposal removes the listener and cancels the reconnector.
    DisposableEffect(player, channel.number) {
        val reconnector = LiveReconnect(player)
        val listener = PreviewPlayerListener(
            renderedState, channel, reconnector, player, reconnectState, streamsState, attemptState, resolver, scope,
            preferredSubtitle, subsState,
        )
        player.addListener(listener)
        onDispose { player.removeListener(listener); reconnector.cancel() }
    }

    // Preview volume follows the sound setting.
    LaunchedEffect(settings.previewSound) {
        // Kept in its own effect so toggling the sound setting does not retune.
        player.volume = if (settings.previewSound) 1f else 0f
    }
    // Audio and caption languages follow the shown channel.
    LaunchedEffect(player, channel.number, channel.audioLanguage, channel.subtitleLanguage) {
        // Re-applied when the channel or its language settings change, without restarting
        // playback.
        TrackLanguages.apply(player, channel)
    }
    // Restarts, cancelling any unfinished run, when the channel, the airing's start, the resolver,
    // the live-preview setting or active changes. Three reuse checks come first, then a full reset
    // and one of the live, clip-break or resolved-stream paths.
    LaunchedEffect(channel.number, entry?.start, resolver, settings.livePreview, active) {
        player.volume = if (settings.previewSound) 1f else 0f
        // The shared player may already be showing this airing: keep it.
        val tuned = SharedPlayback.matches(player, channel.number, entry?.start)
        if (tuned != null && settings.livePreview) {
            streams = tuned.candidates
            liveAttempt = tuned.index
            reconnect = ""
            rendered = true
            player.playWhenReady = true
            return@LaunchedEffect
        }
        // A live airing whose feed the player already carries is kept as is.
        if (entry?.kind == "live" && SharedPlayback.liveMatches(player, channel.number, entry.feedId) &&
            settings.livePreview
        ) {
            reconnect = ""
            rendered = true
            player.playWhenReady = true
            return@LaunchedEffect
        }
        // Likewise a clip break already tuned for this channel and airing start.
        if (SharedPlayback.breakMatches(player, channel.number, entry?.start) != null && settings.livePreview) {
            reconnect = ""
            rendered = true
            player.playWhenReady = true
            return@LaunchedEffect
        }
        // Nothing matched: the player is emptied and all three published tunings are cleared, so
        // no later check matches stale playback.
        player.stop()
        player.clearMediaItems()
        SharedPlayback.tuned = null
        SharedPlayback.tunedBreak = null
        SharedPlayback.tunedLive = null
        // Shows the still and status until the player listener marks the video rendered.
        rendered = false
        streams = emptyList()
        // The first matching case wins; an empty string means "go on and tune". A filler with no
        // clips reads "Bumpers · back at" the next airing's time, or "?" when there is none.
        reconnect = when {
            entry == null || entry.kind == "slate" -> "Off air"
            entry.kind == "filler" && entry.clips.isNullOrEmpty() ->
                "Bumpers · back at ${channel.nextAfter(nowMs)?.let { hm(it.startMs) } ?: "?"}"
            entry.kind == "filler" || entry.isYouTube -> if (!settings.livePreview) "Live preview is off" else ""
            entry.kind == "live" && entry.feedId == null -> "Not connected to a live source"
            entry.kind == "live" -> if (!settings.livePreview) "Live preview is off" else ""
            entry.id == null || entry.type == null -> "No preview for this program"
            !settings.livePreview -> "Live preview is off"
            // The plugins message appears only for an active preview; an inactive one simply
            // waits.
            active && resolver == null -> "Loading your plugins…"
            else -> ""
        }
        val feedId = entry?.feedId
        // The live path runs only when the status rules left the status empty and the preview is
        // active.
        if (entry != null && entry.kind == "live" && feedId != null && reconnect.isEmpty() && active) {
            reconnect = "Tuning in…"
            // A throwing liveUrl is handled like a null URL: the status says the channel is
            // unavailable.
            val url = runCatching { liveUrl(feedId) }.getOrNull()
            if (url == null) {
                reconnect = "Live channel unavailable"
                return@LaunchedEffect
            }
            // After starting the feed, the tuning is published so another preview for the same
            // channel and feed can reuse it.
            player.setMediaItem(MediaItem.fromUri(url))
            player.prepare()
            player.playWhenReady = true
            SharedPlayback.tunedLive = TunedLive(channel.number, feedId)
            reconnect = ""
            return@LaunchedEffect
        }
        // Clip-break path for fillers and YouTube entries that carry clips.
        val clips = entry?.clips
        if (entry != null && (entry.kind == "filler" || entry.isYouTube) &&
            !clips.isNullOrEmpty() && reconnect.isEmpty() && active
        ) {
            // Join the break at the clip and offset that is airing now.
            // Past the last clip, only bumpers fill the rest of the slot.
            val (index, offsetMs) = entry.clipAt(System.currentTimeMillis() - entry.startMs) ?: run {
                // clipAt receives the ms elapsed since the entry's start, read from the system
                // clock; a null result means the clips are over and only bumpers remain.
                reconnect = "Bumpers · back at ${channel.nextAfter(nowMs)?.let { hm(it.startMs) } ?: "?"}"
                return@LaunchedEffect
            }
            reconnect = "Tuning in…"
            // Each later clip starts at 0; only the joined clip is offset. Joining clip 2 of 5 at
            // 40 s passes [(2, 40000), (3, 0), (4, 0)]. The callback publishes the break with the
            // stream height and clears the status.
            val played = playClips(
                player,
                clips,
                (index until clips.size).map { it to if (it == index) offsetMs else 0L },
            ) { stream ->
                SharedPlayback.tunedBreak = TunedBreak(channel.number, entry.start, stream.height)
                reconnect = ""
            }
            // The failure text depends on the source: YouTube entries get their own message,
            // fillers fall back to the bumpers line.
            if (!played) {
                reconnect = if (entry.isYouTube) {
                    "YouTube won't play this video"
                } else {
                    "Bumpers · back at ${channel.nextAfter(nowMs)?.let { hm(it.startMs) } ?: "?"}"
                }
            }
            return@LaunchedEffect
        }
        // The resolver path needs an empty status, an active preview, an entry with id and type,
        // and a resolver.
        if (reconnect.isNotEmpty() || !active || entry == null || entry.id == null || entry.type == null ||
            resolver == null
        ) return@LaunchedEffect
        reconnect = "Tuning in…"
        // Resolved streams pass through SharedPlayback.withPick together with the entry's id and
        // title before being stored as candidates.
        streams = SharedPlayback.withPick(
            entry.id,
            resolver.resolve(entry.type, entry.id, channel.audioLanguage, preferredSubtitle, entry.title).streams,
            entry.title,
        )
        // Subtitles are fetched only when a preferred language exists and get at most 2.5 s; a
        // timeout or null leaves an empty list.
        externalSubs = preferredSubtitle?.let { language ->
            withTimeoutOrNull(2500L) { loadPreviewSubtitles(resolver, entry, language, streamsState) }
        } ?: emptyList()
        // Playback starts at the first candidate; playPreview and the listener move to later ones.
        if (streams.isNotEmpty()) {
            play(0, entry)
            return@LaunchedEffect
        }
        // Nothing resolved: fall back to a cached stand-in airing.
        val fallback = resolver.standIn(channel, entry, preferredSubtitle)
        if (fallback == null) {
            reconnect = "No cached stream"
            return@LaunchedEffect
        }
        val (standInEntry, resolution) = fallback
        streams = resolution.streams
        play(0, standInEntry, standInEntry)
    }

    // Episode still, only for programs and only when the setting allows it.
    val still = entry?.takeIf { settings.episodeStill && it.kind == "program" }?.image
    // Skinned previews get a bordered window sized from the skin: height innerHeight + 2 × border
    // and width innerHeight × ratio + 2 × border. The early return skips the zoom effect below,
    // leaving VideoSlot.zoom unchanged.
    if (skin != null) {
        Box(
            modifier = modifier
                .height(skin.innerHeight + skin.border * 2)
                .width(skin.innerHeight * skin.ratio + skin.border * 2)
                .background(skin.frame)
                .padding(skin.border)
                .videoWindow(rendered, skin.idle),
            contentAlignment = Alignment.TopStart,
        ) {
            // The still shows only until the video is reported rendered.
            if (still != null && !rendered) {
                AsyncImage(
                    model = still,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
        return
    }
    // Zoom is turned off while this preview asks to fit, and reset to false when it leaves
    // composition.
    DisposableEffect(fit) {
        VideoSlot.zoom = !fit
        onDispose { VideoSlot.zoom = false }
    }
    Box(
        modifier = modifier
            .background(Retro.ink)
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .videoWindow(rendered, SolidColor(Retro.ink))
        ) {
        // A dark gradient across the still's bottom 70 dp keeps the status line readable over the
        // picture.
        if (still != null && !rendered) {
            AsyncImage(
                model = still,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
            Box(
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(70.dp)
                    .background(Brush.verticalGradient(
                        listOf(Retro.ink.copy(alpha = 0f), Retro.ink.copy(alpha = 0.85f))))
            )
        }
        // The status is shown only until the video renders; with a still it sits bottom-left,
        // without one it is centred.
        if (!rendered) {
            if (still != null) {
                Row(
                    modifier = Modifier.align(Alignment.BottomStart).padding(start = 12.dp, bottom = 17.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    Box(modifier = Modifier.size(6.dp).background(Retro.accent))
                    // An empty status reads "Tuning in…", lowercased like every status shown here.
                    BasicText(
                        (if (reconnect.isNotEmpty()) reconnect else "Tuning in…").lowercase(),
                        style = text(10.5.sp, Retro.white, FontWeight.SemiBold),
                    )
                    entry?.episodeCode?.let {
                        BasicText(it, style = text(10.5.sp, Retro.muted))
                    }
                }
            } else {
                // Without a still the waiting text is "Preview starts in a moment" until a status
                // is set.
                BasicText(
                    (if (reconnect.isNotEmpty()) reconnect else "Preview starts in a moment").lowercase(),
                    style = text(10.5.sp, Retro.muted),
                    modifier = Modifier.align(Alignment.Center),
                )
            }
        }

        }
    }
}

/* State readers/writers for preview state */

private fun readPreviewFlag(s: MutableState<Boolean>) = s.value

/**
 * Thin accessors over the state holders, letting playPreview read and write preview state from
 * coroutines outside composition.
 */
internal fun writePreviewFlag(s: MutableState<Boolean>, value: Boolean) { s.value = value }

private fun readPreviewStatus(s: MutableState<String>) = s.value

internal fun writePreviewStatus(s: MutableState<String>, value: String) { s.value = value }

internal fun readPreviewCandidates(s: MutableState<List<Stream>>) = s.value

private fun writePreviewCandidates(s: MutableState<List<Stream>>, value: List<Stream>) { s.value = value }

internal fun readPreviewAttempt(s: MutableIntState) = s.intValue

private fun writePreviewAttempt(s: MutableIntState, value: Int) { s.intValue = value }

private fun readPreviewExternalSubs(s: MutableState<List<ExternalSubtitle>>) = s.value

/**
 * Play the candidate at [index] in the preview player. When there is no candidate
 * at [index], more streams are resolved once and playback is retried; if nothing
 * new turns up the status says no preview is available.
 */
internal fun playPreview(
    chan: GuideChannel,
    player: ExoPlayer,
    candidates: MutableState<List<Stream>>,
    resolver: StreamResolver?,
    scope: CoroutineScope,
    previewStatus: MutableState<String>,
    subtitleLanguage: String?,
    previewAttempt: MutableIntState,
    previewExternalSubs: MutableState<List<ExternalSubtitle>>,
    index: Int,
    entry: GuideEntry,
    fallbackEntry: GuideEntry? = null,
) {
    // The list is captured once; the identity check below compares later values against this
    // snapshot.
    val list = readPreviewCandidates(candidates)
    val s = list.getOrNull(index)
    // No candidate at this index, typically after the previous one failed and the index moved past
    // the end.
    if (s == null) {
        // Stops the player before looking for more streams so nothing stale keeps playing.
        player.stop()
        // Out of candidates: try to resolve more for the entry (or its stand-in).
        val fallback = fallbackEntry ?: entry
        val tmdbId = fallback.id
        // Without a resolver, a type or an id there is nothing to resolve, and the status is set
        // at once.
        if (resolver != null && fallback.type != null && tmdbId != null) {
            val t = fallback.type; val m = tmdbId
            // Runs in the preview's composition scope, so leaving composition cancels it.
            scope.launch {
                // A failed resolution counts as no new streams.
                val more = runCatching {
                    resolver.resolveAll(
                        t, m,
                        chan.audioLanguage, subtitleLanguage, fallback.title,
                    ).streams
                }.getOrElse { emptyList() }
                // A cancelled job stops here without touching any state.
                if (!isActive) return@launch
                // Only if this preview is still current — a stale refresh must
                // never restart playback of something you moved away from.
                if (readPreviewCandidates(candidates) === list) {
                    // The retry reuses the same index, which now points into the added streams:
                    // with 3 candidates and index 3 exhausted, a merge to 5 plays stream #3.
                    val merged = withRest(list, more)
                    if (merged.size > list.size) {
                        writePreviewCandidates(candidates, merged)
                        playPreview(chan, player, candidates, resolver, scope, previewStatus, subtitleLanguage, previewAttempt, previewExternalSubs, index, entry, fallbackEntry)
                    } else writePreviewStatus(previewStatus, "No preview available")
                }
            }
        } else writePreviewStatus(previewStatus, "No preview available")
        return
    }
    // Records which candidate is playing so listeners and reuse checks can continue from it.
    writePreviewAttempt(previewAttempt, index)
    val tuned = Tuned(chan.number, entry.start, list, index, fallbackEntry)
    // Publish what the preview tuned to.
    SharedPlayback.tuned = tuned
    // A tuned episode replaces any clip break recorded earlier.
    SharedPlayback.tunedBreak = null
    // Logs the title, the index, the addon name and the release name of the chosen stream.
    Log.i("chanl-play", "preview '${entry.title}' stream #$index (${s.addonName}: ${s.releaseName})")
    // The start position is supplied as a lambda, evaluated when it is called, so playback joins
    // at the current elapsed time.
    startEpisode(
        player, s, entry, tuned,
        readPreviewExternalSubs(previewExternalSubs),
    ) { previewElapsedMs(entry) }
}

/**
 * Time elapsed since [entry] started, never negative.
 */
private fun previewElapsedMs(entry: GuideEntry): Long =
    (System.currentTimeMillis() - entry.startMs).coerceAtLeast(0L)

/* Top banner: a live preview backdrop under the cursor channel's number and name,
 * the program at the cursor, its times and a clock.
 */
@Composable
private fun DualTop(
    /** the channel whose feed streams in the backdrop */
    previewChannel: GuideChannel,
    /** the channel UNDER THE CURSOR (what the panel describes) */
    channel: GuideChannel, cursorMs: Long, nowMs: Long, later: Boolean,
    resolver: StreamResolver, settings: AppSettings, active: Boolean,
    player: ExoPlayer, liveUrl: suspend (String) -> String,
) {
    // The backdrop streams previewChannel while the overlay text describes the cursor channel, so
    // the two can differ.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        // the preview backdrop fills the band
        PreviewBox(
            previewChannel, nowMs, resolver, settings, active, player, liveUrl,
            Modifier.fillMaxSize(),
        )
        // The overlay follows the time cursor, like HeroPanel.
        val airing = channel.programAt(cursorMs)
        val e = airing?.entry
        // scrim so the overlay stays legible over a loud frame
        Column(
            Modifier
                .align(Alignment.TopStart)
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Retro.ink.copy(alpha = 0.92f),
                            Retro.ink.copy(alpha = 0.75f),
                            Retro.ink.copy(alpha = 0f),
                        )
                    )
                )
                .padding(start = TopPadSide, end = TopPadSide, top = TopPadTop, bottom = 36.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            // Number and name take the free width and truncate to one line; the clock keeps its
            // own size.
            Row(verticalAlignment = Alignment.CenterVertically) {
                BasicText(
                    "${channel.number}  ${channel.name}",
                    modifier = Modifier.weight(1f),
                    style = text(13.5.sp, Retro.accent),
                    maxLines = 1,
                )
                Clock(nowMs, 26.sp)
            }
            // Slates and headingless entries read "off air", as in HeroPanel.
            BasicText(
                e?.let { if (it.kind == "slate") "off air" else it.heading ?: "off air" } ?: "off air",
                modifier = Modifier.padding(top = 4.dp),
                style = headline(34.sp, Retro.on),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (e != null) {
                // Unlike HeroPanel there is no break fallback here: an ended programme shows "0
                // min left" because the count is clamped at 0.
                BasicText(
                    listOf(
                        "${hm(e.startMs)}–${hm(e.endMs)}",
                        e.episodeCode,
                        if (e.startMs > nowMs) "starts in ${minutes(e.startMs - nowMs + 59_999)} min"
                        else "${(minutes(e.endMs - nowMs)).coerceAtLeast(0)} min left"
                    ).filterNotNull().joinToString(" · "),
                    modifier = Modifier.padding(top = 6.dp),
                    style = text(13.5.sp, Retro.tx),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // The entry's title is prefixed only when a show is set, and the text is limited
                // to two lines at 620 dp.
                listOfNotNull(
                    e.title.takeIf { it != null && e.show != null },
                    e.overview,
                ).joinToString(". ")
                    .takeIf { it.isNotBlank() }
                    ?.let {
                        BasicText(
                            it,
                            modifier = Modifier
                                .padding(top = 8.dp)
                                .widthIn(max = 620.dp),
                            style = text(15.sp, Retro.on, FontWeight.Normal)
                                .copy(lineHeight = 20.sp),
                            maxLines = 2, overflow = TextOverflow.Ellipsis,
                        )
                    }
            }
        }
    }
}

// ── the timeline grid ───────────────────────────────────
@Composable private
/**
 * Lays a sticky ruler over a lazy list of channel rows; only the selected row gets the focus
 * requester that the launch effect targets.
 */
fun TimelineGrid(channels: List<GuideChannel>, nowMs: Long, windowStart: Long, cursorMs: Long,
                         selectedNumber: Int, settings: AppSettings, reveal: RevealState,
                         panelOpen: Boolean, onSelect: (Int) -> Unit, onWatch: (Int) -> Unit,
                         onHold: (Int) -> Unit, modifier: Modifier) {
    // -1 when the selected number is not in the list.
    val selIdx = channels.indexOfFirst { it.number == selectedNumber }
    // Opens with the selection three rows down: index 10 starts the list at 7, index 1 or a
    // missing selection starts it at 0.
    val initIdx = (selIdx.coerceAtLeast(0) - 3).coerceAtLeast(0)
    // Only the initial position; later scrolling follows focus movement between rows.
    val listState = rememberLazyListState(initIdx)

    val firstRequester = remember { FocusRequester() }

    // Re-runs when the channel count or panel state changes, and requests focus only while the
    // panel is closed.
    LaunchedEffect(channels.size, panelOpen) {
        // The rows are composed by the list's layout, so the request waits until rows are laid out.
        if (!panelOpen) {
            // Suspends until the list has laid out at least one row, since the selected row's
            // requester is attached only then.
            snapshotFlow { listState.layoutInfo.visibleItemsInfo.isNotEmpty() }.first { it }
            runCatching { firstRequester.requestFocus() }
        }
    }

    // Rows get action objects that read these holders, so new callback lambdas reach existing rows
    // without rebuilding them.
    val onSelectState = rememberUpdatedState(onSelect)
    val onWatchState = rememberUpdatedState(onWatch)
    val onHoldState = rememberUpdatedState(onHold)

    Column(modifier.fillMaxWidth()) {
        // ── the time ruler (sticky) ──
        Row(Modifier.fillMaxWidth().height(RulerH).background(Retro.deep),
            verticalAlignment = Alignment.Top) {
            // The day label for the window's start time fills the left column of the ruler.
            Box(Modifier.width(ColLeft).fillMaxHeight().padding(start = 11.5.dp),
                contentAlignment = Alignment.CenterStart) {
                BasicText(dayShort(windowStart), style = text(12.sp, Retro.hi), maxLines = 1)
            }
            BoxWithConstraints(Modifier.weight(1f).fillMaxHeight()
                .drawBehind {
                    // Marker at the ruler's bottom edge while "now" lies inside the visible window
                    if (windowStart <= nowMs && nowMs < windowStart + WINDOW_MS) {
                        // The marker shares nowLine's position with the row lines, so it sits
                        // exactly above them.
                        val (left, lw) = nowLine(size.width, nowMs, windowStart)
                        val cx = lw / 2f + left
                        val half = 5.dp.toPx()
                        val top = size.height - 6.dp.toPx()
                        val bottom = size.height
                        // Triangle 10 dp wide at its top, 6 dp above the ruler's bottom edge, with
                        // its point at the bottom edge.
                        val path = Path().apply {
                            moveTo(cx - half, top)
                            lineTo(cx + half, top)
                            lineTo(cx, bottom)
                            close()
                        }
                        // Draw order matters: the optional outline first, then the line segment,
                        // then the filled triangle on top.
                        Retro.nowEdge?.let { drawPath(path, it, style = Stroke(2.dp.toPx())) }
                        drawNowLine(left, lw, top, size.height)
                        drawPath(path, Retro.now)
                    }
                }) {
                // The ticks are spaced across this width, which excludes the left column.
                val colW = this.maxWidth
                // Three ticks at 0, 1/3 and 2/3 of the width mark the three 30-minute slots.
                for (i in 0 until 3) {
                    val t = windowStart + i * SLOT_MS
                    Box(Modifier.offset(x = colW * (i / 3f)).fillMaxHeight()
                            .drawBehind {
                                // A 1.5 dp vertical stroke at each tick's left edge.
                                drawRect(Retro.mut, size = Size(1.5.dp.toPx(), size.height))
                            }
                            .padding(start = 7.5.dp), contentAlignment = Alignment.CenterStart) {
                        // The first tick carries the am/pm marker, with spaces removed and lowercased
                        BasicText(if (i == 0) hmA(t).replace(" ", "").lowercase() else hm(t),
                                  style = text(12.sp, Retro.deepOn), softWrap = false, maxLines = 1)
                    }
                }
            }
        }
        // The rows scroll under the ruler, which stays outside the list.
        LazyColumn(
            Modifier.fillMaxSize().background(Retro.grid),
            state = listState
        ) {
            // Items are keyed by channel number, so numbers must be unique in the list, since
            // LazyColumn rejects duplicate keys.
            itemsIndexed(
                items = channels,
                key = { _, c -> c.number }
            ) { index, ch ->
                TimelineRow(ch, nowMs, windowStart, cursorMs, ch.number == selectedNumber,
                            settings, reveal, if (ch.number == selectedNumber) Modifier.focusRequester(firstRequester) else Modifier,
                            SelectChannelAction(ch, onSelectState), WatchChannelAction(ch, onWatchState), HoldChannelAction(ch, onHoldState))
            }
        }
    }
}

/**
 * One channel row: the name column, an optional banner, and program cells placed by time inside
 * the current window.
 */
@Composable
private fun TimelineRow(
    channel: GuideChannel,
    nowMs: Long,
    windowStart: Long,
    cursorMs: Long,
    isSelected: Boolean,
    settings: AppSettings,
    reveal: RevealState,
    modifier: Modifier,
    onFocused: () -> Unit,
    onClick: () -> Unit,
    onHold: () -> Unit,
) {
    // Set once a held select key has fired onHold, so the key-up does not also click.
    var held by remember { mutableStateOf(false) }
    // The visible window spans 90 minutes.
    val windowEnd = windowStart + WINDOW_MS
    // Cells are recomputed only when the channel or window start changes, not on every clock tick.
    val cells = remember(channel, windowStart) { channel.cellsIn(windowStart, windowEnd) }
    val rowFocus = remember { FocusRequester() }
    // pointerInput(Unit) keeps its first closure, so it reads the latest callbacks through these
    // holders.
    val latestClick by rememberUpdatedState(onClick)
    val latestHold by rememberUpdatedState(onHold)
    val latestFocus by rememberUpdatedState(onFocused)
    // When the banner is showing or entering, the number and name fade to invisible and the
    // selection colouring is dropped.
    val motion = bannerMotion(settings, isSelected, reveal.on && reveal.left == channel.number)
    val bannerOn = motion == BannerMotion.STILL || motion == BannerMotion.ENTER
    val showSelection = isSelected && !bannerOn

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(RowH)
            .focusRequester(rowFocus)
            .pointerInput(Unit) {
                // Tap focuses, selects and clicks; long press focuses, selects and fires the hold
                // action.
                detectTapGestures(
                    onTap = {
                        runCatching { rowFocus.requestFocus() }
                        latestFocus()
                        latestClick()
                    },
                    onLongPress = {
                        runCatching { rowFocus.requestFocus() }
                        latestFocus()
                        latestHold()
                    },
                )
            }
            .onFocusChanged { focus -> if (focus.isFocused) onFocused() }
            .onKeyEvent { event ->
                if (!event.key.isSelect()) return@onKeyEvent false
                // Same hold rule as the screen handler: the first auto-repeat fires onHold once,
                // and the release clicks only if no hold fired.
                when (event.type) {
                    KeyEventType.KeyDown -> {
                        val repeat = event.nativeKeyEvent.repeatCount
                        if (repeat >= 1 && !held) {
                            held = true
                            onHold()
                        }
                        true
                    }
                    KeyEventType.KeyUp -> {
                        if (!held) onClick()
                        held = false
                        true
                    }
                    else -> false
                }
            }
            .focusable()
            .clearAndSetSemantics { contentDescription = "${channel.number} ${channel.name}" }
            .drawWithContent {
                // Draws a 1 dp rule along the row's bottom after its content, so it sits on top of
                // the cells.
                drawContent()
                drawRect(
                    color = Retro.rule,
                    topLeft = Offset(0f, size.height - 1.dp.toPx()),
                    size = Size(size.width, 1.dp.toPx()),
                )
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The name column darkens when selected, with a 1 dp rule on its right edge.
        Box(
            modifier = Modifier
                .width(ColLeft)
                .fillMaxHeight()
                .background(if (showSelection) Retro.deep else Retro.grid2)
                .drawBehind {
                    drawRect(
                        color = Retro.rule,
                        topLeft = Offset(size.width - 1.dp.toPx(), 0f),
                        size = Size(1.dp.toPx(), size.height),
                    )
                },
        ) {
            // Alpha 0 keeps the text's layout, so the banner overlay does not shift the row.
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 11.5.dp)
                    .alpha(if (bannerOn) 0f else 1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.5.dp),
            ) {
                BasicText(
                    "${channel.number}",
                    style = num(18.sp, if (showSelection) Retro.hi else Retro.gridOn),
                    maxLines = 1,
                    softWrap = false,
                )
                BasicText(
                    channel.name,
                    style = text(13.5.sp, if (showSelection) Retro.deepOn else Retro.gridOn, FontWeight.Bold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The banner draws over the name column whenever bannerMotion returns a motion.
            if (motion != null) {
                ChannelBanner(channel, settings.bannerArt, motion, reveal)
            }
        }

        BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxHeight()) {
            val density = LocalDensity.current
            val rowWidthPx = constraints.maxWidth.toFloat()
            // The window is half-open: now exactly at windowEnd shows no line in this row.
            val nowX = if (nowMs in windowStart..<windowEnd) {
                with(density) { nowLine(rowWidthPx, nowMs, windowStart) }
            } else {
                null
            }
            nowX?.let { (left, width) ->
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .drawBehind { drawNowLine(left, width, 0f, size.height) },
                )
            }

            // Art shows on every row, or only on the selected row while the reveal is not
            // flipping.
            val showBackdrop = settings.rowArt == RowArt.EVERY_ROW ||
                (settings.rowArt == RowArt.SELECTED && isSelected && !reveal.flipping)
            // Counts only art-carrying cells of the selected row, so their reveal delays step as
            // 0, step, 2 × step.
            var backdropIndex = 0
            for (cell in cells) {
                // Cells are clipped to the window; one lying wholly outside is skipped.
                val clampedStart = maxOf(cell.startMs, windowStart)
                val clampedEnd = minOf(cell.endMs, windowEnd)
                if (clampedEnd <= clampedStart) continue
                // The focused cell is the one on the selected row containing the time cursor.
                val isSelectedCell = isSelected && cell.startMs <= cursorMs && cursorMs < cell.endMs
                // Art needs a program or live cell covering more than 20% of the window, i.e. over
                // 18 minutes: a 15-minute visible part is 0.167 and gets none.
                val backdrop = cell.entry.backdrop.takeIf {
                    showBackdrop &&
                        (cell.entry.kind == "program" || cell.entry.kind == "live") &&
                        (clampedEnd - clampedStart) / WINDOW_MS.toFloat() > 0.2f
                }
                // Every-row art stays faint (0.22, 0.50 when focused) so the grid stays readable;
                // single-row art uses 0.45, or 0.55 for the focused cell.
                val baseFactor = when {
                    settings.rowArt == RowArt.EVERY_ROW && isSelectedCell -> 0.50f
                    settings.rowArt == RowArt.EVERY_ROW -> 0.22f
                    isSelectedCell -> 0.55f
                    else -> 0.45f
                }
                // The base factor is scaled by the strength setting and capped at full opacity.
                val artAlpha = (baseFactor * settings.rowArtStrength.factor).coerceAtMost(1f)
                val step = if (backdrop != null && isSelected) {
                    reveal.step * backdropIndex++
                } else {
                    null
                }
                // Cell edges in px, used only to test whether the now line crosses this cell.
                val leftPx = with(density) { ((clampedStart - windowStart) / WINDOW_MS.toFloat() * maxWidth.value).dp.roundToPx() }
                val rightPx = with(density) { ((clampedEnd - windowStart) / WINDOW_MS.toFloat() * maxWidth.value).dp.roundToPx() }
                // With a 900 px window at density 1, a 10:30–11:00 cell in a 10:00 window spans
                // 300–600; now at 10:45 puts the line at 449, passed to the cell as 149.
                ProgramCell(
                    cell,
                    (cell.startMs < windowStart),
                    cell.endMs > windowEnd,
                    cell.startMs <= nowMs && nowMs < cell.endMs,
                    isSelectedCell,
                    backdrop,
                    artAlpha,
                    reveal,
                    step,
                    settings.guideEpisodes,
                    nowX?.takeIf { (left, width) -> left + width > leftPx && left < rightPx }
                        ?.let { (left, width) -> left - leftPx to width },
                    Modifier
                        .offset(x = ((clampedStart - windowStart) / WINDOW_MS.toFloat() * maxWidth.value).dp)
                        .width(((clampedEnd - clampedStart) / WINDOW_MS.toFloat() * maxWidth.value).dp)
                        .fillMaxHeight(),
                )
            }
        }
    }
}

/**
 * Accessors over a Boolean holder, as a read function and a read-write extension property.
 */
private fun MutableState<Boolean>.readExpanded() = value

private var MutableState<Boolean>.writeExpanded: Boolean get() = value; set(v) { value = v }

// Returns the x position and width of the "now" line; the guide window spans 5,400,000 ms (90 minutes).
private fun Density.nowLine(width: Float, nowMs: Long, windowStart: Long): Pair<Float, Float> {
    // A 3 dp line, rounded to whole px.
    val lw = 3.dp.roundToPx().toFloat()
    // Centred on now and rounded to a whole px: width 900 at 45 of 90 minutes gives 450 − 1.5 =
    // 448.5, rounded to 449.
    val x = (width * ((nowMs - windowStart) / WINDOW_MS.toFloat()) - lw / 2f).roundToInt().toFloat()
    return x to lw
}

/**
 * The optional edge colour is drawn 1 px wider on each side first, then the line over it.
 */
private fun DrawScope.drawNowLine(x: Float, lw: Float, top: Float, bottom: Float) {
    val edge = Retro.nowEdge
    if (edge != null) drawRect(edge, Offset(x - 1f, top), Size(lw + 2f, bottom - top))
    drawRect(Retro.now, Offset(x, top), Size(lw, bottom - top))
}

/**
 * Subtitle for program cells only: season, episode and the titled show part, e.g. "S2 · E5"; with
 * none of those, first genre and year such as "Drama · 1999"; null when nothing is left.
 */
private fun cellSubtitle(e: GuideEntry): String? {
    if (e.kind != "program") return null
    val parts = listOfNotNull(
        e.season?.let { "S$it" },
        e.episode?.let { "E$it" },
        e.title?.takeIf { e.show != null },
    )
    val line = if (parts.isNotEmpty()) parts else listOfNotNull(e.genres?.firstOrNull(), e.year?.toString())
    return line.joinToString(" · ").takeIf { it.isNotEmpty() }
}

// One program cell: its background, optional art and now-line, and its labels.
@Composable
private fun ProgramCell(
    cell: TimelineCell,
    startedBefore: Boolean,
    runsOn: Boolean,
    airing: Boolean,
    focused: Boolean,
    art: String?,
    artAlpha: Float,
    reveal: RevealState,
    artDelay: Float?,
    showEpisodes: Boolean,
    nowLine: Pair<Float, Float>?,
    modifier: Modifier,
    ) {
    val entry = cell.entry
    // Fillers and slates have fixed titles; live entries without a show read the entry's label
    // plus "no guide data".
    val title = when (entry.kind) {
        "filler" -> "bumpers"
        "slate" -> "off air"
        "live" -> if (entry.show != null) entry.heading else "${entry.label} · no guide data"
        else -> entry.heading
    }
    val subtitle = if (showEpisodes) cellSubtitle(entry) else null
    // Focused cells use the accent background with dark text; the airing cell uses the second grid
    // shade.
    val ink = if (focused) Retro.navy.copy(alpha = 0.75f) else Retro.mut
    val bg = when {
        focused -> Retro.accent
        airing -> Retro.grid2
        else -> Retro.grid
    }
    // clipToBounds keeps art and the now line from drawing into neighbouring cells.
    Box(
        modifier = modifier
            .background(bg)
            .drawBehind {
                // Left-edge rule separating cells.
                drawRect(Retro.rule, size = Size(1.dp.toPx(), size.height))
            }
            .clipToBounds(),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Art layers under the text block.
        if (art != null) CellArt(art, artAlpha, bg, reveal, artDelay)
        // The now-line offset is already relative to this cell's left edge.
        if (nowLine != null) {
            Box(Modifier.matchParentSize().drawBehind {
                drawNowLine(nowLine.first, nowLine.second, 0f, size.height)
            })
        }

        Row(
            Modifier.padding(horizontal = 9.5.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Carry-arrow: show started before this slot.
            if (startedBefore) {
                // Marks a programme that began before the window start.
                BasicText("◂", style = text(10.5.sp, ink))
            }
            // fill = false lets the text take only the width it needs, so the spacer can push the
            // ▸ arrow to the cell's right edge.
            Column(Modifier.weight(1f, fill = false), verticalArrangement = Arrangement.Top) {
                BasicText(
                    title,
                    style = text(13.5.sp, if (focused) Retro.navy else Retro.gridOn, FontWeight.Bold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (subtitle != null) {
                    BasicText(
                        subtitle,
                        style = text(10.sp, ink),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Runs-on arrow: the show keeps airing past this slot.
            if (runsOn) {
                // Takes the leftover width so the arrow sits at the far right.
                Spacer(Modifier.weight(1f))
                BasicText("▸", style = text(10.5.sp, ink))
            }
        }
    }
}

/**
 * Tracks the player's video shape as a display ratio, snapped to 4:3 or 16:9. A player listener
 * keeps it current for as long as [player] stays the same.
 */
@Composable
fun rememberVideoRatio(player: ExoPlayer): Float {
    // The threshold 1.5555556 lies halfway between 4:3 and 16:9, so each shape snaps to the closer
    // one: 1440 × 1080 with square pixels gives 1.333, so 4:3.
    fun snap(size: VideoSize, fallback: Float): Float =
        if (size.width != 0 && size.height != 0) {
            // VideoSize keeps the pixel aspect in pixelWidthHeightRatio; multiplying it in
            // gives the shape the picture really has on screen.
            val effectiveRatio = size.width * size.pixelWidthHeightRatio / size.height
            if (effectiveRatio > 1.5555556f) 1.7777778f else 1.3333334f
        } else {
            // No size known yet: keep the given ratio.
            fallback
        }

    // Starts at 4:3 when the player has no size yet.
    var ratio by remember { mutableStateOf(snap(player.videoSize, 1.3333334f)) }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                // An unknown size keeps the current ratio rather than resetting it.
                ratio = snap(videoSize, ratio)
            }
        }
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }
    return ratio
}

/**
 * Reads the index from the holder.
 */
private fun selectedIndex(state: MutableIntState): Int = state.intValue

/**
 * Two-step pick: with 2 selected, pick 4 selects 4; picking 4 again calls onPick(4).
 */
fun pick(onPick: (Int) -> Unit, selected: MutableIntState, i: Int) {
    if (i == selectedIndex(selected)) onPick(i) else selected.intValue = i
}

/** Time the preview is tuned to, or null for live-now. */
private fun targetMs(state: MutableState<Long?>): Long? = state.value

/** Whether a timeline cell is opened. */
fun isOpen(state: MutableState<Boolean>): Boolean = state.value
/**
 * Writes the open flag.
 */
private fun setOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }

/**
 * Reads the focused index from the holder.
 */
fun focusedIndex(state: MutableIntState): Int = state.intValue

private fun isPanelOpen(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writes a Boolean holder; closePanel uses it for the exit flag too.
 */
private fun setPanelOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }

/** Close the side panel and disarm exit. */
fun closePanel(panelOpen: MutableState<Boolean>, exitArmed: MutableState<Boolean>) { setOpen(panelOpen, false); setPanelOpen(exitArmed, false) }

/** A timeline-cell press: the first press opens the cell at row [i], the
 *  next opens its panel, and a press with the panel open runs [action]. */
private fun onCellClick(
    i: Int,
    action: () -> Unit,
    cellOpen: MutableState<Boolean>,
    openRow: MutableIntState,
    panelOpen: MutableState<Boolean>
) {
    // Three stages: a first press records the row and opens the cell, a second opens the panel,
    // and further presses run the action.
    if (!isOpen(cellOpen)) { openRow.intValue = i; setOpen(cellOpen, true); return }
    if (isPanelOpen(panelOpen)) action() else setPanelOpen(panelOpen, true)
}

/**
 * Read and write helpers for a sheet's visibility holder.
 */
fun isSheetVisible(state: MutableState<Boolean>): Boolean = state.value
fun setSheetVisible(state: MutableState<Boolean>, visible: Boolean) { state.value = visible }

/**
 * Reads the pending index from the holder.
 */
private fun pendingIndex(state: MutableIntState): Int = state.intValue

/** Move the target to the adjacent program on [channel]: forward up to 12h
 *  past [nowMs], or back, where a cell starting at or before [nowMs]
 *  returns the target to null. */
fun step(
    channel: GuideChannel?,
    nowMs: Long,
    cursorMs: Long,
    target: MutableState<Long?>,
    forward: Boolean
) {
    // A null channel leaves the target unchanged.
    val ch = channel ?: return
    // Limit for forward steps, the same 12-hour look-ahead as the LEFT/RIGHT handler.
    val dayEnd = nowMs + MAX_AHEAD_MS
    // Cells are fetched from 6h before to 15h after nowMs, a span wider than the 12h limit, so
    // the neighbours of the current program are present.
    val cells =
        ch.cellsIn(
            nowMs - 6 * 3_600_000L,
            nowMs + 15 * 3_600_000L
        )
    // Steps are taken from the program airing at cursorMs, not from the target's stored value; if
    // cursorMs falls in a gap between cells, nothing changes.
    val idx = cells.indexOfFirst { cursorMs in it.startMs until it.endMs }
    if (idx < 0) return
    if (forward) {
        // Forward stops at the last fetched cell and ignores a next programme starting after the
        // limit.
        val next = cells.getOrNull(idx + 1) ?: return
        if (next.startMs <= dayEnd) target.value = next.startMs
    } else {
        val prev = cells.getOrNull(idx - 1)
        // Back lands on the previous programme only if it starts after now; otherwise the target
        // returns to live. With now 10:10 and the cursor in 11:00–12:00, a previous 10:00–11:00
        // cell gives null.
        target.value = if (prev != null && prev.startMs > nowMs) prev.startMs else null
    }
}

/**
 * Renders DualTop for the cursor channel, streaming the preview channel behind it when given,
 * otherwise the same channel.
 */
@Composable
private fun guideBody(
    channel: GuideChannel?,
    previewChannel: GuideChannel?,
    cursorMs: Long,
    nowMs: Long,
    later: Boolean,
    resolver: StreamResolver,
    settings: AppSettings,
    compact: Boolean,
    player: ExoPlayer,
    liveUrl: suspend (String) -> String
) {
    // Nothing is drawn without a channel, and a compact layout passes active = false to the
    // preview.
    val ch = channel ?: return
    DualTop(
        previewChannel ?: ch,
        ch,
        cursorMs,
        nowMs,
        later,
        resolver,
        settings,
        !compact,
        player,
        liveUrl
    )
}

/**
 * Same rule as the tab lambda GuideScreen gives SidePanel, written over state holders.
 */
private fun onTabSelected(
    tab: Int,
    onGoTab: (Int) -> Unit,
    panelOpen: MutableState<Boolean>,
    exitArmed: MutableState<Boolean>,
    picked: Int
) {
    // Any tab press closes the panel and disarms exit, even on the current tab; the callback runs
    // only when the tab changes.
    closePanel(panelOpen, exitArmed)
    if (picked != tab) onGoTab(picked)
}
