package app.chanl.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import app.chanl.tv.data.AppSettings
import app.chanl.tv.data.Look
import app.chanl.tv.ui.skins.Skins

/**
 * Configurable skins append the chosen look's name; other skins show only their own name.
 */
fun skinLabel(s: AppSettings): String =
    Skins.byId(s.skin).let { skin ->
        if (skin.configurable) "${skin.name} · ${Looks.name(s.look)}" else skin.name
    }

private val TextOnPanel = Color.White
private val SoftText = TextOnPanel.copy(alpha = .78f)

/**
 * Once this many looks are saved, canAdd is false and the add slot drops out of count.
 */
private const val MaxLooks = 8

private enum class Zone { LIST, MAIN, ACCENT, NOW, POLE, LOOKS, USE }

/**
 * Skin picker panel along the left edge: the skin list, or in compact mode the
 * look editor with its saved looks.
 */
@Composable
fun SkinBrowser(
    settings: AppSettings,
    inUse: String,
    looks: List<Look>,
    onPreview: (AppSettings) -> Unit,
    onLooks: (List<Look>) -> Unit,
    onKeep: () -> Unit,
    onCancel: () -> Unit,
) {
    val all = Skins.all
    // The panel opens on the skin list; compact mode shows the look editor instead.
    val compactPanel = remember { mutableStateOf(false) }
    val zone = remember { mutableStateOf<Zone>(Zone.LIST) }
    // indexOf returns -1 when the skin is not in the list, so selection falls back to the first
    // skin. This is remembered once and not re-derived when settings.skin changes.
    val skinIndex = remember { mutableIntStateOf(all.indexOf(Skins.byId(settings.skin)).coerceAtLeast(0)) }
    val swatchIndex = remember { mutableIntStateOf(0) }
    // Starts at -1, before any saved look is picked.
    val savedIndex = remember { mutableIntStateOf(-1) }
    val savedFocused = remember { mutableStateOf(false) }
    val skin = all[skinIndex.intValue]
    val look = settings.look
    val canAdd = looks.size < MaxLooks
    // Counts the saved looks plus one slot for the add tile while under the cap. For example, 3
    // looks gives 4 and 8 looks gives 8.
    val count = looks.size + if (canAdd) 1 else 0
    BackHandler(onBack = { backAction(onCancel, savedIndex, compactPanel, zone) })
    val focus = remember { FocusRequester() }
    // Waits one frame so the focusable Box is attached before focus is requested; requestFocus
    // throws if the requester is not yet attached, and runCatching keeps that from crashing.
    // Re-runs whenever the previewed skin changes.
    LaunchedEffect(settings.skin) { withFrameNanos { }; runCatching { focus.requestFocus() } }
    val armed = remember { mutableStateOf(false) }
    val onKey = skinBrowserKeyHandler(all, skin, settings, onPreview, armed,
        looks, onLooks, onKeep, canAdd, look, savedIndex, savedFocused, swatchIndex, zone, compactPanel, skinIndex, count)
    Box(
        Modifier.fillMaxSize()
            .focusRequester(focus)
            .onPreviewKeyEvent(onKey)
            .focusable(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Only the right corners are rounded because the panel sits flush against the left edge.
        val shape = RoundedCornerShape(topEnd = 28.dp, bottomEnd = 28.dp)
        Column(
            Modifier.width(470.dp)
                .fillMaxHeight()
                .shadow(28.dp, shape, ambientColor = Color.Black, spotColor = Color.Black)
                .background(Retro.deep, shape)
                .padding(
                    start = 28.dp,
                    top = if (compactPanel.value) 18.dp else 24.dp,
                    end = 28.dp,
                    bottom = if (compactPanel.value) 16.dp else 22.dp,
                ),
            verticalArrangement = Arrangement.spacedBy(if (compactPanel.value) 6.dp else 16.dp)
        ) {
            if (!compactPanel.value) {
                BasicText("skins",
                    style = headline(32.sp, Retro.white).copy(letterSpacing = (-0.04).em))
                val listState = rememberLazyListState()
                // Keeps the selected skin two rows below the top of the list. Index 5 puts item 3
                // at the top; indexes 0 and 1 clamp to 0.
                LaunchedEffect(skinIndex.intValue) { listState.animateScrollToItem((skinIndex.intValue - 2).coerceAtLeast(0)) }
                LazyColumn(
                    Modifier.weight(1f)
                        .fillMaxWidth(),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    itemsIndexed(all) { i, _ -> skinItem(all, i, inUse, zone, skinIndex) }
                }
                PrimaryButton(
                    "use ${skin.name}",
                    zone.value == Zone.USE,
                )
            } else {
                ConfigHeader(skin)
                val swatchState = rememberScrollState()
                val currentZone = zone.value
                LaunchedEffect(currentZone, looks.size) {
                    // Reads zone.value, the same value as the key. In LOOKS or USE it scrolls to
                    // the bottom so the saved looks and the button stay visible; every other zone
                    // scrolls back to the top. Keying on looks.size re-scrolls after an add,
                    // because maxValue grows.
                    swatchState.animateScrollTo(if (zone.value == Zone.LOOKS || zone.value == Zone.USE) swatchState.maxValue else 0)
                }
                Column(
                    Modifier.weight(1f)
                        .verticalScroll(swatchState),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    SwatchRow("main colour", Looks.main(look.main).name) {
                        Looks.mains.forEachIndexed { i, m ->
                            Swatch(m.swatch, m.id == look.main,
                                zone.value == Zone.MAIN && i == swatchIndex.intValue)
                        }
                    }
                    // look.accent must match an id in Looks.accents, or first throws.
                    val accent = Looks.accents.first { it.first == look.accent }
                    SwatchRow("accent", accent.second) {
                        Looks.accents.forEachIndexed { i, (id, _) ->
                            // No pick shows the main's own accent.
                            val hue = if (id == null) Looks.main(look.main).palette.acc else Looks.color(id)
                            Swatch(SolidColor(hue), id == look.accent,
                                zone.value == Zone.ACCENT && i == swatchIndex.intValue, id == null)
                        }
                    }
                    // Follows the main unless one is picked.
                    val mainNow = Looks.main(look.main).palette.now
                    // "its own" is shown only when the main's now colour is not Retro.red.
                    // Otherwise the null entry of Looks.nows supplies the name. first throws if
                    // look.now matches no entry.
                    val now = if (look.now == null && mainNow != Retro.red) "its own"
                    else Looks.nows.first { it.first == look.now }.second
                    SwatchRow("now line", now) {
                        val pal = Looks.palette(look)
                        Looks.nows.forEachIndexed { i, (id, _) ->
                            val hue = when (id) {
                                null -> mainNow                 // the main's own colour
                                "accent" -> pal.acc             // resolves to the picked accent
                                else -> Looks.color(id)
                            }
                            Swatch(SolidColor(hue), id == look.now,
                                zone.value == Zone.NOW && i == swatchIndex.intValue, id == "accent")
                        }
                    }
                    val mainPole = Looks.main(look.main).palette.pole
                    // Follows the main unless one is picked; named "its own" only
                    // when the main's bar is a plain colour.
                    val pole = if (look.pole == null && mainPole is SolidColor) "its own"
                    else Looks.poles.first { it.first == look.pole }.second
                    SwatchRow("progress bar", pole) {
                        val pal = Looks.palette(look)
                        Looks.poles.forEachIndexed { i, (id, _) ->
                            val brush: Brush = when (id) {
                                null -> mainPole     // the main's own progress bar
                                "accent" -> SolidColor(pal.acc) // resolves to the picked accent
                                else -> SolidColor(Looks.color(id))
                            }
                            Swatch(brush, id == look.pole,
                                zone.value == Zone.POLE && i == swatchIndex.intValue, id == "accent")
                        }
                    }
                    Column(
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Label("saved looks")
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            savedLooksRow(looks, canAdd, zone, swatchIndex, savedIndex, savedFocused, this)
                        }
                    }
                }
                PrimaryButton("use this look", zone.value == Zone.USE)
            }
        }
    }
}
