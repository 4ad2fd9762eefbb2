package app.chanl.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import app.chanl.tv.data.AppSettings
import app.chanl.tv.data.GuideChannel
import app.chanl.tv.data.programAt
import app.chanl.tv.streams.StreamResolver
import app.chanl.tv.ui.skins.GuideSkinState
import app.chanl.tv.ui.skins.Skins
import kotlinx.coroutines.delay

/**
 * Look-ahead limit of 12 hours, so Right stops after 24 half-hour steps.
 */
private const val MAX_AHEAD_MS = 12 * 3_600_000L
private const val SLOT_MS = 30 * 60_000L            // granularity: 30 min
private const val WINDOW_MS = 90 * 60_000L

private val TopH = 259.dp
private val TopPadTop = 22.dp
private val TopPadSide = 29.dp
private val RulerH = 28.dp
private val RowH = 42.dp            // one row per channel
private val ColLeft = 182.dp

val Tabs = listOf("Live", "Favorites", "Plugins", "Settings")

private val PreviewW = 374.4.dp
private val PreviewH = 210.6.dp
private val PreviewShape = RoundedCornerShape(8.5.dp)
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
    // This is null only when channels is empty.
    val selected = channels.firstOrNull { it.number == selectedNumber } ?: channels.firstOrNull()
    // the channel last picked for watching
    var previewNumber by remember { mutableIntStateOf(selectedNumber) }
    // Falls back to the selected channel when the last watched one is not in this list.
    val chosen = channels.firstOrNull { it.number == previewNumber } ?: selected
    // timeshift "now" while the user navigates the guide's time axis (null = live)
    var previewMs by remember { mutableStateOf<Long?>(null) }
    val guide = Skins.byId(settings.skin).guide
    val skinned = guide != null && channels.isNotEmpty()
    var panelOpen by remember { mutableStateOf(false) }
    var panelTab by remember { mutableIntStateOf(tab) }
    // exit confirmation: two Back presses within a couple of seconds to leave
    var exitArmed by remember { mutableStateOf(false) }

    fun pick(number: Int) {
        previewNumber = number
        onWatch(number)
    }

    fun closePanel() {
        panelOpen = false
        exitArmed = false
    }

    // The effect restarts whenever exitArmed changes, and disarming cancels a pending delay.
    LaunchedEffect(exitArmed) {
        if (exitArmed) {
            delay(2_000)
            exitArmed = false
        }
    }
    // Disabled while the menu is open so the menu handles Back itself. The first Back opens the
    // panel and arms exit; a second Back within two seconds calls onExit.
    BackHandler(enabled = !menuOpen) {
        if (exitArmed) {
            onExit()
        } else {
            panelTab = tab
            panelOpen = true
            exitArmed = true
        }
    }
    val screenFocus = remember { FocusRequester() }
    // the screen itself takes focus only when nothing inside it is focusable
    val holdFocus = (skinned || panelOpen || channels.isEmpty()) && !menuOpen
    // set once a held OK has fired its hold action, so the release doesn't also tune
    var heldKey by remember { mutableStateOf(false) }
    var scroll by remember { mutableIntStateOf(0) }
    // keep the chosen row inside the six visible rows
    val row = channels.indexOf(selected).coerceAtLeast(0)
    if (row < scroll) scroll = row
    // Example: row 8 with scroll 0 moves scroll to 3, showing rows 3 to 8.
    if (row >= scroll + 6) scroll = row - 5

    LaunchedEffect(holdFocus, tab, panelOpen) {
        // Any failure from requestFocus is swallowed, so a request made before the node is ready
        // does nothing.
        if (holdFocus) runCatching { screenFocus.requestFocus() }
    }

    // A stored preview time counts only while it is still in the future. Once the clock passes it,
    // the guide falls back to live without any key press.
    val previewAt = previewMs?.takeIf { it > nowMs } ?: nowMs
    val previewing = previewAt > nowMs
    // render time: the preview point, rounded down to the current 30-min slot
    val windowStart = previewAt - previewAt % SLOT_MS

    val reveal = rememberReveal(selected?.number ?: -1, settings)
    val previewAspect = rememberPreviewAspect(player)

    Box(
        Modifier
            .fillMaxSize()
            .background(Retro.background),
    ) {
        val screen = Modifier.fillMaxSize()
            .focusRequester(screenFocus)
            .onPreviewKeyEvent { event ->
                if (menuOpen) return@onPreviewKeyEvent false
                val down = event.type == KeyEventType.KeyDown
                // Menu is consumed on both press and release, but only the press opens the panel.
                // It also disarms exit, so a later Back opens the panel again instead of leaving.
                if (event.key == Key.Menu) {
                    if (down) {
                        panelTab = tab
                        panelOpen = true
                        exitArmed = false
                    }
                    return@onPreviewKeyEvent true
                }
                // While the side panel is open, every key except Menu is left for the panel.
                if (panelOpen) return@onPreviewKeyEvent false
                when (event.key) {
                    // LEFT/RIGHT move the time axis one slot, from live up to the look-ahead limit
                    Key.DirectionLeft, Key.DirectionRight -> {
                        if (down) {
                            val step = if (event.key == Key.DirectionRight) SLOT_MS else -SLOT_MS
                            val next = (previewAt + step).coerceIn(nowMs, nowMs + MAX_AHEAD_MS)
                            // Landing exactly on now stores null rather than a timestamp, so the
                            // axis keeps following the live clock. Example: one slot ahead, a Left
                            // press clamps to nowMs and clears the preview.
                            previewMs = if (next > nowMs) next else null
                        }
                        true
                    }
                    Key.DirectionUp, Key.DirectionDown -> {
                        // Without a skin, Up and Down pass through to the timeline grid.
                        if (!skinned) return@onPreviewKeyEvent false
                        if (down) {
                            val next = if (event.key == Key.DirectionUp) row - 1 else row + 1
                            channels.getOrNull(next)?.let { onSelect(it.number) }
                        }
                        true
                    }
                    // OK tunes on release; holding it peeks instead
                    Key.DirectionCenter, Key.Enter -> {
                        // Without a skin, OK is left to the timeline grid, which tunes and holds
                        // through ::pick and onHold itself.
                        if (!skinned || selected == null) return@onPreviewKeyEvent false
                        if (down) {
                            // A repeat count above zero means OK is being held. heldKey lets the
                            // hold action fire once per press, not on every auto-repeat.
                            if (event.nativeKeyEvent.repeatCount > 0 && !heldKey) {
                                heldKey = true
                                onHold(selected.number)
                            }
                        } else if (heldKey) {
                            // This release ends a hold that has already fired, so it only clears
                            // the flag and does not tune.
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
                EmptyFavorites(Modifier.weight(1f))
            } else {
                if (selected != null && !split) {
                    Box(
                        modifier = Modifier.fillMaxWidth().height(TopH),
                    ) {
                        HeroBackdrop(programAt(selected, previewAt)?.entry, settings, reveal.flipping)
                        HeroPanel(selected, previewAt, nowMs, previewing, settings.heroArt, previewAspect, Modifier.fillMaxSize())
                    }
                }

                // Keying on tab rebuilds the grid and its internal state on every tab switch.
                key(tab) {
                    TimelineGrid(
                        channels,
                        nowMs,
                        windowStart,
                        previewAt,
                        selected?.number ?: -1,
                        settings,
                        reveal,
                        panelOpen,
                        onSelect,
                        ::pick,
                        onHold,
                        Modifier.weight(1f),
                    )
                }
            }
        }

        // Drawn after the Column, so the preview sits on top of the hero area.
        if (!skinned && selected != null && !split) {
            HeroPreview(chosen ?: selected, nowMs, resolver, settings, !menuOpen, player, liveUrl, previewAspect)
        }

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
            // Each recomposition publishes the latest top-half content to DualScreen.
            SideEffect { DualScreen.top = top }
            // Leaving split mode or this screen clears the published content.
            DisposableEffect(Unit) { onDispose { DualScreen.top = null } }
        }

        // Choosing a tab always closes the panel, and onGoTab is called only when the tab actually
        // changes.
        SidePanel(panelOpen, panelTab, exitArmed, { closePanel(); if (it != tab) onGoTab(it) }, ::closePanel)
    }
}
