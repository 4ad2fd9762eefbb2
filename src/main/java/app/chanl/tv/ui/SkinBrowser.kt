/*
 * A left-edge panel lets a TV remote choose a skin and, for configurable skins, edit and save a
 * Look. A handful of remembered Compose states are shared by the drawing code and the key
 * handling: editor mode, the current zone, the skin cursor, the cursor within a zone, the open
 * saved-look choice and the use/delete toggle. The panel is drawn from these states, and each
 * card, swatch, chip or button shows a focus ring when the zone and index match it.
 * SkinBrowserKeyHandler turns key events into calls to land, enter, move, ok and back, which
 * change those states and report out through onPreview for live settings, onLooks for the saved
 * list, and onKeep or onCancel. Each preview returns as a new settings argument, and the
 * recomposition that follows builds a fresh key handler holding the updated values.
 */
package app.chanl.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import app.chanl.tv.data.AppSettings
import app.chanl.tv.data.Look
import app.chanl.tv.ui.skins.Skin
import app.chanl.tv.ui.skins.Skins
import kotlin.math.abs

/**
 * A configurable skin is labelled with its name and the current look's name joined by " · ". Any
 * other skin is labelled with its name alone.
 */
fun skinLabel(s: AppSettings): String =
    Skins.byId(s.skin).let { skin ->
        if (skin.configurable) "${skin.name} · ${Looks.name(s.look)}" else skin.name
    }

private val TextOnPanel = Color.White
private val SoftText = TextOnPanel.copy(alpha = .78f)

/**
 * This is the cap on saved looks. Once the list reaches this size, the save chip is no longer
 * shown and the LOOKS zone has no slot for it.
 */
private const val MaxLooks = 8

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
    // This is true while the look editor for a configurable skin replaces the skin list. The key
    // handler calls it config and the helpers call it looking.
    val compactPanel = remember { mutableStateOf(false) }
    // This tracks which part of the panel holds the cursor. Every card, swatch, chip and button
    // compares against it before drawing its focus ring.
    val zone = remember { mutableStateOf<Zone>(Zone.LIST) }
    // The cursor starts on the skin named in settings. If that skin is not in the list, indexOf
    // gives -1 and the cursor falls back to the first skin.
    val skinIndex = remember { mutableIntStateOf(all.indexOf(Skins.byId(settings.skin)).coerceAtLeast(0)) }
    // This is the cursor inside the current editor zone. In a swatch row it is a table index. In
    // LOOKS it is a saved-look index, where looks.size means the save chip.
    val swatchIndex = remember { mutableIntStateOf(0) }
    // This is the index of the saved look whose use/delete choice is open, or -1 when no choice is
    // open. While it is set, the arrow keys only toggle or close the choice.
    val savedIndex = remember { mutableIntStateOf(-1) }
    // This records which button of the open choice is focused: false for "use" and true for
    // "delete".
    val askDelete = remember { mutableStateOf(false) }
    val skin = all[skinIndex.intValue]
    val look = settings.look
    val canAdd = looks.size < MaxLooks
    // This counts the cursor slots in LOOKS: one per saved look, plus the save chip while there is
    // room. For example, 3 looks give 4 slots, while 8 looks give 8 slots.
    val count = looks.size + if (canAdd) 1 else 0
    BackHandler(onBack = { back(onCancel, savedIndex, compactPanel, zone) })
    val focus = remember { FocusRequester() }
    // The request waits one frame so the focusable Box is attached before it asks for focus.
    // runCatching swallows the exception if the requester is still not ready. The effect reruns on
    // every skin change.
    LaunchedEffect(settings.skin) { withFrameNanos { }; runCatching { focus.requestFocus() } }
    // A fresh select key-down sets this and the matching key-up clears it, so confirm fires once
    // per press.
    val armed = remember { mutableStateOf(false) }
    // A new handler is built on every recomposition, so it holds this composition's settings, look
    // and looks. The state objects it receives are the same shared ones.
    val onKey = SkinBrowserKeyHandler(all, skin, settings, onPreview, armed,
        looks, onLooks, onKeep, canAdd, look, savedIndex, askDelete, swatchIndex, zone, compactPanel, skinIndex, count)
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
                // This keeps the highlighted card third from the top. For example, skinIndex 5
                // scrolls to item 3, and indexes 0 to 2 scroll to the top.
                LaunchedEffect(skinIndex.intValue) { listState.animateScrollToItem((skinIndex.intValue - 2).coerceAtLeast(0)) }
                LazyColumn(
                    Modifier.weight(1f)
                        .fillMaxWidth(),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // A card is ringed only while the zone is LIST. Dropping onto USE removes the
                    // ring even though skinIndex is unchanged.
                    itemsIndexed(all) { i, s ->
                        SkinCard(
                            s, s.id == inUse,
                            zone.value == Zone.LIST && i == skinIndex.intValue,
                        )
                    }
                }
                // The label follows the highlighted skin, which land has already previewed.
                PrimaryButton(
                    "use ${skin.name}",
                    zone.value == Zone.USE,
                )
            } else {
                ConfigHeader(skin)
                val swatchState = rememberScrollState()
                val currentZone = zone.value
                // This is keyed on both zone and saved-look count. Entering LOOKS or USE, or
                // adding or deleting a look, scrolls to the bottom. Every other zone scrolls back
                // to the top.
                LaunchedEffect(currentZone, looks.size) {
                    swatchState.animateScrollTo(if (zone.value == Zone.LOOKS || zone.value == Zone.USE) swatchState.maxValue else 0)
                }
                Column(
                    Modifier.weight(1f)
                        .verticalScroll(swatchState),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // In each swatch row, the entry equal to the look's value gets a check and the
                    // entry at the zone cursor gets a ring. Entries are indexed in table order,
                    // the same order enter and move use.
                    SwatchRow("main colour", Looks.main(look.main).name) {
                        Looks.mains.forEachIndexed { i, m ->
                            Swatch(m.swatch, m.id == look.main,
                                zone.value == Zone.MAIN && i == swatchIndex.intValue)
                        }
                    }
                    // The row label comes from the accents entry whose id equals the look's
                    // accent. The null id is the entry that shows the main's own accent.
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
                    // With no now colour picked, the label reads "its own" unless the main's own
                    // now colour equals Retro.red. In that case the table's label for the null
                    // entry is shown instead.
                    val now = if (look.now == null && mainNow != Retro.red) "its own"
                    else Looks.nows.first { it.first == look.now }.second
                    SwatchRow("now line", now) {
                        // The palette is resolved for the whole look, so the "accent" entry shows
                        // the accent actually in effect, including the main's default when none is
                        // picked.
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
                    // mainPole can be any Brush, so the null entry can show a non-solid bar.
                    // Swatch then uses a fallback colour for its check.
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
                            // The FlowRow scope is passed down so the chips and choice buttons
                            // emitted by SavedLooks become items of this row and wrap with it.
                            SavedLooks(looks, canAdd, zone, swatchIndex, savedIndex, askDelete, this)
                        }
                    }
                }
                // Confirming here runs onDone through ok, which keeps the look already applied by
                // the live preview.
                PrimaryButton("use this look", zone.value == Zone.USE)
            }
        }
    }
}

/** A full-width row: the text on the left, an optional value on the right. */
@Composable
private fun Label(text: String, value: String? = null) = Row(
    modifier = Modifier.fillMaxWidth(),
    verticalAlignment = Alignment.Bottom,
) {
    // Weight makes the label take the remaining width, which pushes the optional value to the
    // right edge.
    BasicText(
        text,
        modifier = Modifier.weight(1f),
        style = sans(20.sp, TextOnPanel),
    )
    // The value is drawn smaller and in the softer colour, beside the label's bottom edge.
    if (value != null) BasicText(value, style = sans(18.sp, SoftText, false))
}

// Selects the skin at index i and applies it.
private fun land(
    onSettings: (AppSettings) -> Unit, settings: AppSettings, skins: List<Skin>,
    skinIdx: MutableIntState, i: Int,
) {
    // The cursor moves before the preview is sent. The preview comes back as new settings, and the
    // skin list, card label and button label follow it.
    skinIdx.intValue = i
    onSettings(settings.copy(skin = skins[i].id))
}

// Applies a Look while keeping the current skin.
private fun setLook(onSettings: (AppSettings) -> Unit, settings: AppSettings, skin: Skin, look: Look) {
    // This also writes the skin id, so the look lands on the skin being edited even if settings
    // named another skin.
    onSettings(settings.copy(skin = skin.id, look = look))
}

// Switches to a zone and puts the cursor on the Look's current pick there.
private fun enter(zone: MutableState<Zone>, look: Look, zoneIdx: MutableIntState, to: Zone) {
    // If the look's current value is in the table, the cursor starts on it, for example accent
    // table entry 2 gives index 2. A value not found gives index 0. LOOKS and USE always start at
    // index 0.
    zone.value = to
    zoneIdx.intValue = when (to) {
        Zone.MAIN -> Looks.mains.indexOfFirst { it.id == look.main }.coerceAtLeast(0)
        Zone.ACCENT -> Looks.accents.indexOfFirst { it.first == look.accent }.coerceAtLeast(0)
        Zone.NOW -> Looks.nows.indexOfFirst { it.first == look.now }.coerceAtLeast(0)
        Zone.POLE -> Looks.poles.indexOfFirst { it.first == look.pole }.coerceAtLeast(0)
        else -> 0
    }
}

/**
 * This leaves the editor and returns to the list. skinIndex is left alone, so the same skin stays
 * highlighted, and any open use/delete choice is dropped.
 */
private fun toList(looking: MutableState<Boolean>, zone: MutableState<Zone>, selPick: MutableIntState) {
    looking.value = false
    zone.value = Zone.LIST
    selPick.intValue = -1
}

// Moves the cursor within the current zone; zone changes apply live.
// Moving before the first entry returns to the list.
private fun move(
    lookCount: Int, look: Look, zone: MutableState<Zone>, zoneIdx: MutableIntState,
    looking: MutableState<Boolean>, selPick: MutableIntState, onSettings: (AppSettings) -> Unit,
    settings: AppSettings, skin: Skin, step: Int,
) {
    // USE and LIST count 0, so no step moves the cursor there. In LOOKS, the count includes the
    // save chip slot.
    val count = when (zone.value) {
        Zone.MAIN -> Looks.mains.size
        Zone.ACCENT -> Looks.accents.size
        Zone.NOW -> Looks.nows.size
        Zone.POLE -> Looks.poles.size
        Zone.LOOKS -> lookCount
        else -> 0
    }
    // With a table of n entries, stepping right from n-1 gives n. That fails the ni < count check,
    // so nothing happens. Stepping left from 0 gives -1 and leaves the editor.
    val ni = zoneIdx.intValue + step
    if (ni < 0) {
        toList(looking, zone, selPick)
        return
    }
    if (ni < count) {
        zoneIdx.intValue = ni
        // Only the four style zones write settings, and they write each step at once as a preview.
        // In LOOKS, a step just moves the cursor between chips.
        if (zone.value == Zone.MAIN) {
            setLook(onSettings, settings, skin, look.copy(main = Looks.mains[ni].id))
        }
        if (zone.value == Zone.ACCENT) {
            setLook(onSettings, settings, skin, look.copy(accent = Looks.accents[ni].first))
        }
        if (zone.value == Zone.NOW) {
            setLook(onSettings, settings, skin, look.copy(now = Looks.nows[ni].first))
        }
        if (zone.value == Zone.POLE) {
            setLook(onSettings, settings, skin, look.copy(pole = Looks.poles[ni].first))
        }
    }
}

// Confirms the current choice: use or delete a selected pick, step to the
// next zone, pick or save a Look, or finish.
private fun ok(
    picks: List<Look>, onPicks: (List<Look>) -> Unit, onDone: () -> Unit, canSave: Boolean,
    look: Look, selPick: MutableIntState, asking: MutableState<Boolean>, zoneIdx: MutableIntState,
    onSettings: (AppSettings) -> Unit, settings: AppSettings, skin: Skin, zone: MutableState<Zone>,
) {
    // An open choice takes priority over the zone. The choice is closed before the chosen action
    // runs.
    if (selPick.intValue >= 0) {
        val pick = picks[selPick.intValue]
        selPick.intValue = -1
        if (asking.value) {
            onPicks(picks - pick)
            // picks is still the old list, so the cap is its old last index, which in the
            // shortened list is the save chip's slot. For example, with 3 looks and the cursor on
            // 2, deleting leaves 2 looks and the cursor on the save chip.
            zoneIdx.intValue = zoneIdx.intValue.coerceAtMost(picks.size - 1)
            return
        }
        // "Use" applies the saved look to the skin being edited as a preview, and the editor stays
        // open.
        setLook(onSettings, settings, skin, pick)
        return
    }
    when (zone.value) {
        Zone.MAIN -> enter(zone, look, zoneIdx, Zone.ACCENT)
        Zone.ACCENT -> enter(zone, look, zoneIdx, Zone.NOW)
        Zone.NOW -> enter(zone, look, zoneIdx, Zone.POLE)
        Zone.POLE -> enter(zone, look, zoneIdx, Zone.LOOKS)
        Zone.LOOKS -> {
            // On a saved look, OK opens its use/delete choice with "use" focused.
            if (zoneIdx.intValue < picks.size) {
                selPick.intValue = zoneIdx.intValue
                asking.value = false
                return
            }
            if (canSave) {
                // A look equal to one already saved is not added twice. The cursor lands on the
                // existing copy, or on the new entry at the old size: with 2 looks, a new one puts
                // the cursor on 2.
                if (look !in picks) onPicks(picks + look)
                zoneIdx.intValue = picks.indexOf(look).takeIf { it >= 0 } ?: picks.size
            }
        }
        // OK on a skin card keeps that skin directly, the same as OK on the use button.
        Zone.LIST, Zone.USE -> onDone()
    }
}

// Back: drop a selected pick first, then leave the Look editor, then close.
private fun back(
    onBack: () -> Unit, selPick: MutableIntState, looking: MutableState<Boolean>, zone: MutableState<Zone>,
) {
    // Back unwinds one level per press. First it closes an open choice, then it leaves the editor,
    // and only then does it call onBack.
    if (selPick.intValue >= 0) {
        selPick.intValue = -1
    } else if (looking.value) {
        toList(looking, zone, selPick)
    } else {
        onBack()
    }
}

// The saved Looks; a selected pick shows its use/delete choice in place.
@Composable
private fun SavedLooks(
    picks: List<Look>, canSave: Boolean, zone: MutableState<Zone>, zoneIdx: MutableIntState,
    selPick: MutableIntState, asking: MutableState<Boolean>, scope: FlowRowScope,
) = with(scope) {
    picks.forEachIndexed { i, p ->
        val foc = zone.value == Zone.LOOKS && i == zoneIdx.intValue
        if (selPick.intValue == i) {
            ChoiceButton(p, "use", !asking.value)
            ChoiceButton(null, "delete", asking.value)
        } else LookChip(p, foc)
    }
    // The save chip sits at index picks.size, right after the last saved look, which is the slot
    // that ok treats as saving.
    if (canSave) SaveChip(zone.value == Zone.LOOKS && zoneIdx.intValue == picks.size)
}

/**
 * Relative luminance runs from 0 to 1. A gap above 0.2 counts as readable: for example, 0.9
 * against 0.05 passes, while 0.3 against 0.2 fails.
 */
private fun readable(a: Color, b: Color): Boolean = abs(a.luminance() - b.luminance()) > 0.2f

/**
 * This is computed on every read, falling back to white when Retro.hi would not stand out on
 * Retro.deep.
 */
private val ring: Color
    get() = if (readable(Retro.hi, Retro.deep)) Retro.hi else Color.White

// contrast-guarded focus ring
private fun Modifier.focusRing(focused: Boolean, shape: Shape): Modifier =
    (if (focused) border(3.dp, ring, shape) else this)
        .padding(3.dp)

@Composable
fun SkinCard(skin: Skin, inUse: Boolean, focused: Boolean) {
    val shape = RoundedCornerShape(20.dp)
    Row(
        modifier = Modifier.fillMaxWidth()
            .focusRing(focused, shape)
            .background(Color.White.copy(alpha = if (focused) 0.14f else 0.05f), RoundedCornerShape(17.dp))
            .padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(modifier = Modifier.width(88.dp).height(50.dp).clip(RoundedCornerShape(10.dp))) {
            skin.thumbnail(Modifier.fillMaxSize())
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            BasicText(
                text = skin.name,
                style = text(21.sp, TextOnPanel, FontWeight.Bold),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            BasicText(
                text = skin.about,
                style = text(15.sp, SoftText, FontWeight.Normal),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        if (inUse) {
            CheckBadge()
        }
        // Only configurable skins show the arrow. This matches the right key, which opens the
        // editor only for such skins.
        if (skin.configurable) {
            RemoteIcon(
                Glyph.NEXT,
                if (focused) ring else SoftText,
                if (focused) 34.dp else 24.dp,
                weight = 3.0f
            )
        }
    }
}

@Composable
private fun CheckBadge(size: Dp = 28.dp) {
    // Falls back to white when the accent is not readable against the deep background.
    val accent = if (readable(Retro.accent, Retro.deep)) Retro.accent else Color.White
    Box(
        modifier = Modifier.size(size).background(accent, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // The check is drawn at 68% of the badge size, which is about 19dp for the default 28dp.
        // Its colour is picked by Looks.textOn for contrast against the fill.
        RemoteIcon(Glyph.CHECK, Looks.textOn(accent), size * 0.68f, weight = 3.2f)
    }
}

@Composable
private fun ConfigHeader(skin: Skin) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .background(Color.White.copy(alpha = 0.10f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The back arrow matches the Left key, which from the first entry of a swatch row, or
            // from the use button, returns to the skin list.
            RemoteIcon(
                Glyph.PREV,
                TextOnPanel,
                24.dp,
                Modifier.offset(x = (-1).dp),
                weight = 3f
            )
        }
        BasicText(
            skin.name,
            modifier = Modifier.weight(1f),
            style = headline(32.sp, TextOnPanel).copy(letterSpacing = (-0.04).em)
        )
        Box(
            Modifier
                .width(72.dp)
                .height(41.dp)
                .clip(RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.TopStart
        ) {
            // This is the same thumbnail the skin card draws, at a smaller size.
            skin.thumbnail(Modifier.fillMaxSize())
        }
    }
}

@Composable
private fun SwatchRow(label: String, value: String, swatches: @Composable () -> Unit) {
    Column(
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Label(label, value)
        // The fixed 46dp height fits a focused 42dp swatch, so rows do not shift as the cursor
        // moves along them.
        Row(
            modifier = Modifier.height(46.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) { swatches() }
    }
}

@Composable
private fun Swatch(brush: Brush, selected: Boolean, focused: Boolean, split: Boolean = false) {
    // A non-solid brush, such as a gradient progress bar, falls back to Retro.ink. That colour is
    // used for the left half of a split swatch and to pick the check colour.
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
            // A faint outline is drawn over every swatch, whatever its fill.
            drawCircle(Color.White.copy(alpha = 0.28f), style = Stroke(width = 1.5.dp.toPx()))
        }
        // On a split swatch the check stays white, because its background is two different halves.
        if (selected) RemoteIcon(
            Glyph.CHECK,
            if (split) Color.White else Looks.textOn(solid),
            size = if (focused) 22.dp else 18.dp,
            weight = 3.4f
        )
    }
}

/** Two overlapping dots: main tile, then accent. */
@Composable
private fun Dots(look: Look) {
    val l = Looks.main(look.main)
    // With no accent picked, the second dot shows the main's own accent.
    val acc = look.accent?.let(Looks::color) ?: l.palette.acc
    Row(verticalAlignment = Alignment.Top) {
        Box(
            Modifier
                .size(20.dp)
                .border(2.dp, Retro.deep, CircleShape)
                .padding(2.dp)
                .background(l.swatch, CircleShape)
        )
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

// A "save this look" pill: dashed border, with a faint white fill when focused.
@Composable
private fun SaveChip(focused: Boolean) {
    // Dashed border: 1.5dp stroke, 6dp on / 4dp off, CircleShape = half-height corners
    val pill = CircleShape
    Row(
        modifier = Modifier.focusRing(focused, pill)
            .drawBehind {
                // Half the height as the radius gives fully rounded pill ends at any chip width.
                val r = size.height / 2f
                val stroke = Stroke(
                    width = 1.5.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(
                        floatArrayOf(6.dp.toPx(), 4.dp.toPx()), phase = 0f
                    )
                )
                // The stroke is centred on its path, so the rectangle is inset by half its width,
                // 0.75dp on each side, to keep the dashes inside the bounds.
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
        RemoteIcon(Glyph.PLUS, TextOnPanel, 18.dp, weight = 3f)
        BasicText("save this look", style = sans(17.sp, TextOnPanel))
    }
}

// A choice button: focused = filled in the accent (or white when the accent is
// not readable on the deep color), with text picked for contrast; unfocused =
// faint white fill.
@Composable
private fun ChoiceButton(look: Look?, label: String, focused: Boolean) {
    // When unfocused, both choice buttons share a faint white fill, and the text stays the panel
    // colour.
    val accent = if (focused) {
        if (readable(Retro.accent, Retro.deep)) Retro.accent else Color.White
    } else {
        Color.White.copy(alpha = 0.12f)
    }
    val fg = if (focused) Looks.textOn(accent) else TextOnPanel
    Row(
        modifier = Modifier.focusRing(focused, CircleShape)
            .background(accent, CircleShape)
            .padding(horizontal = 18.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the "use" button carries the look's dots; "delete" is passed no look.
        if (look != null) Dots(look)
        BasicText(label, style = sans(17.sp, fg))
    }
}

/**
 * The remote in the skin browser. Up and down move between the skins, and down past the last one
 * drops onto the USE button; right opens a configurable skin's panel, whose zones are walked the
 * same way.
 */
private class SkinBrowserKeyHandler(
    private val skins: List<Skin>,
    private val skin: Skin,
    private val settings: AppSettings,
    private val onPreview: (AppSettings) -> Unit,
    private val pressedState: MutableState<Boolean>,
    private val looks: List<Look>,
    private val onLooks: (List<Look>) -> Unit,
    private val onKeep: () -> Unit,
    private val canSave: Boolean,
    private val look: Look,
    private val askState: MutableIntState,
    private val askDeleteState: MutableState<Boolean>,
    private val zoneIndexState: MutableIntState,
    private val zoneState: MutableState<Zone>,
    private val configState: MutableState<Boolean>,
    private val skinIndexState: MutableIntState,
    private val looksCount: Int,
) : (KeyEvent) -> Boolean {

    /**
     * These delegates read and write the shared Compose state, so every assignment here recomposes
     * the panel.
     */
    private var pressed by pressedState
    private var askIndex by askState
    private var askDelete by askDeleteState
    private var zone by zoneState
    private var config by configState
    /**
     * skinIndex is only read here; land is handed skinIndexState to move the selection.
     */
    private val skinIndex by skinIndexState

    override fun invoke(ev: KeyEvent): Boolean {
        // Back is left unconsumed so it reaches the BackHandler set up in SkinBrowser, which runs
        // back.
        if (ev.key == Key.Back) return false
        if (ev.key.isSelect()) {
            // Only a fresh press arms confirm; auto-repeat key-downs are ignored. A key-up with
            // nothing armed, such as the release of a press that began before this panel had
            // focus, does nothing.
            if (ev.type == KeyEventType.KeyDown && ev.nativeKeyEvent.repeatCount == 0) pressed = true
            if (ev.type == KeyEventType.KeyUp && pressed) {
                pressed = false
                ok(looks, onLooks, onKeep, canSave, look, askState, askDeleteState, zoneIndexState, onPreview, settings, skin, zoneState)
            }
            return true
        }
        // Key-ups and other non-key-down events are consumed without action, so they do not reach
        // anything behind the panel.
        if (ev.type != KeyEventType.KeyDown) return true
        if (askIndex >= 0) {
            when (ev.key) {
                // Left and Right flip between "use" and "delete"; Up and Down close the choice
                // without acting.
                Key.DirectionLeft, Key.DirectionRight -> askDelete = !askDelete
                Key.DirectionUp, Key.DirectionDown -> askIndex = -1
            }
            return true
        }
        if (!config) {
            when (ev.key) {
                // Up from USE goes back to the list without changing skinIndex. At the first skin, Up does
                // nothing.
                Key.DirectionUp -> if (zone == Zone.USE) zone = Zone.LIST else if (skinIndex > 0) land(onPreview, settings, skins, skinIndexState, skinIndex - 1)
                // Down acts only in LIST. From the last skin it moves to USE, and on USE it does
                // nothing.
                Key.DirectionDown -> if (zone == Zone.LIST) if (skinIndex < skins.lastIndex) land(onPreview, settings, skins, skinIndexState, skinIndex + 1) else zone = Zone.USE
                Key.DirectionRight -> if (skin.configurable) {
                    config = true
                    // The skin is previewed only if settings name a different skin, before the
                    // editor's first zone is entered.
                    if (settings.skin != skin.id) onPreview(settings.copy(skin = skin.id))
                    enter(zoneState, look, zoneIndexState, Zone.MAIN)
                }
            }
            return true
        }

        // This is the vertical order of editor zones for Up and Down. At either end, getOrNull
        // returns null and the key does nothing.
        val order = listOf(Zone.MAIN, Zone.ACCENT, Zone.NOW, Zone.POLE, Zone.LOOKS, Zone.USE)
        when (ev.key) {
            // Left on the use button leaves the editor. Anywhere else it steps left, and from
            // index 0 it also leaves the editor through move.
            Key.DirectionLeft ->
                if (zone == Zone.USE) toList(configState, zoneState, askState)
                else move(looksCount, look, zoneState, zoneIndexState, configState, askState, onPreview, settings, skin, -1)
            Key.DirectionRight ->
                if (zone != Zone.USE) move(looksCount, look, zoneState, zoneIndexState, configState, askState, onPreview, settings, skin, 1)
            Key.DirectionUp -> order.getOrNull(order.indexOf(zone) - 1)?.let { enter(zoneState, look, zoneIndexState, it) }
            Key.DirectionDown -> order.getOrNull(order.indexOf(zone) + 1)?.let { enter(zoneState, look, zoneIndexState, it) }
        }
        return true
    }
}

/** Full-width pill button with a check icon and a single-line label. */
@Composable
private fun PrimaryButton(label: String, focused: Boolean) {
    // The button is filled with the accent, or with white when the accent would not read on the
    // deep panel, and the text colour is chosen for contrast with that fill.
    val bg = if (readable(Retro.accent, Retro.deep)) Retro.accent else Color.White
    val fg = Looks.textOn(bg)
    Row(
        modifier = Modifier.fillMaxWidth().focusRing(focused, CircleShape)
            .background(bg, CircleShape).padding(horizontal = 0.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RemoteIcon(Glyph.CHECK, fg, 22.dp, weight = 3.2f)
        BasicText(label, style = sans(20.sp, fg), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Abstract thumbnail drawn in the Retro palette. */
@Composable
fun ChanlThumb(modifier: Modifier) {
    val bg = Retro.background; val grid = Retro.grid; val grid2 = Retro.grid2
    val deep = Retro.deep; val accent = Retro.accent; val rule = Retro.rule
    val now = Retro.now; val nowEdge = Retro.nowEdge
    Canvas(modifier) {
        val w = size.width; val h = size.height
        drawRect(bg)
        // A black rounded block is drawn in the upper-left, inset 6% across and 8% down, filling
        // 38% by 36% of the thumbnail.
        drawRoundRect(Color.Black, Offset(w * 0.06f, h * 0.08f), Size(w * 0.38f, h * 0.36f), CornerRadius(w * 0.03f))
        // A deep-coloured band spans 52% to 58% of the height, and the grid fills everything below
        // it.
        val wallTop = h * 0.52f
        drawRect(deep, Offset(0f, wallTop), Size(w, h * 0.06f))
        val stageTop = h * 0.58f
        drawRect(grid, Offset(0f, stageTop), Size(w, h - stageTop))
        // The grid is split into three equal rows, each ending in a 1px rule. The left 20% column
        // is deep in the first row and grid2 in the others.
        val rowH = (h - stageTop) / 3f
        for (i in 0..2) {
            val ry = stageTop + i * rowH
            drawRect(if (i == 0) deep else grid2, Offset(0f, ry), Size(w * 0.2f, rowH - 1f))
            drawRect(rule, Offset(0f, ry + rowH - 1f), Size(w, 1f))
        }
        // An accent block sits in the first row, from 20% to 62% of the width.
        drawRect(accent, Offset(w * 0.2f, stageTop), Size(w * 0.42f, rowH - 1f))
        // The line starts at the band's top, 0.52h, and runs 0.48h, so it ends exactly at the
        // bottom edge.
        val nowX = w * 0.36f; val nowW = 2.dp.toPx(); val nowH = h * 0.48f
        // When nowEdge is set, it is drawn 1px wider on each side behind the line, framing it.
        nowEdge?.let { drawRect(it, Offset(nowX - 1f, wallTop), Size(nowW + 2f, nowH)) }
        drawRect(now, Offset(nowX, wallTop), Size(nowW, nowH))
    }
}
