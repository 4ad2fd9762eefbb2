package app.chanl.tv.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.chanl.tv.data.AppSettings
import app.chanl.tv.data.Look
import app.chanl.tv.ui.skins.Skin

import kotlin.math.abs

private val TextOnPanel = Color.White
private val SoftText = Color.White.copy(alpha = 0.78f)

/** A full-width row: the text on the left, an optional value on the right. */
@Composable
private fun Label(text: String, value: String? = null) = Row(
    modifier = Modifier.fillMaxWidth(),
    verticalAlignment = Alignment.Bottom,
) {
    BasicText(
        text,
        modifier = Modifier.weight(1f),
        style = sans(20.sp, TextOnPanel),
    )
    if (value != null) BasicText(value, style = sans(18.sp, SoftText, false))
}

// Selects the skin at index i and applies it.
private fun land(
    onSettings: (AppSettings) -> Unit, settings: AppSettings, skins: List<Skin>,
    skinIdx: MutableIntState, i: Int,
) {
    skinIdx.intValue = i
    onSettings(settings.copy(skinId = skins[i].id))
}

// Applies a Look while keeping the current skin.
private fun setLook(onSettings: (AppSettings) -> Unit, settings: AppSettings, skin: Skin, look: Look) {
    onSettings(settings.copy(skinId = skin.id, look = look))
}

// Switches to a zone and puts the cursor on the Look's current pick there.
private fun enter(zone: MutableState<Zone>, look: Look, zoneIdx: MutableIntState, to: Zone) {
    zone.value = to
    zoneIdx.intValue = when (to) {
        // If the Look's value is not in the list, `indexOfFirst` gives -1 and the cursor starts on
        // the first entry.
        Zone.MAIN -> Looks.mains.indexOfFirst { it.id == look.main }.coerceAtLeast(0)
        Zone.ACCENT -> Looks.accents.indexOfFirst { it.first == look.accent }.coerceAtLeast(0)
        Zone.NOW -> Looks.nows.indexOfFirst { it.first == look.now }.coerceAtLeast(0)
        Zone.POLE -> Looks.poles.indexOfFirst { it.first == look.pole }.coerceAtLeast(0)
        else -> 0
    }
}

/**
 * -1 means no pick is selected.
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
    val count = when (zone.value) {
        Zone.MAIN -> Looks.mains.size
        Zone.ACCENT -> Looks.accents.size
        Zone.NOW -> Looks.nows.size
        Zone.POLE -> Looks.poles.size
        Zone.LOOKS -> lookCount
        else -> 0
    }
    val ni = zoneIdx.intValue + step
    // Stepping back past index 0 leaves the editor instead of clamping.
    if (ni < 0) {
        toList(looking, zone, selPick)
        return
    }
    // Stepping past the last entry is ignored, so the cursor stays put.
    if (ni < count) {
        zoneIdx.intValue = ni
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
    // A selected pick takes precedence over the zone; `asking` true means "delete" is highlighted.
    if (selPick.intValue >= 0) {
        val pick = picks[selPick.intValue]
        // Cleared before `onPicks`, so the chip row never points at a removed pick.
        selPick.intValue = -1
        if (asking.value) {
            onPicks(picks - pick)
            // The old size minus one is the last valid index after the deletion: with 3 picks and
            // the cursor on index 2, it stays on 2, which is now the save chip.
            zoneIdx.intValue = zoneIdx.intValue.coerceAtMost(picks.size - 1)
            return
        }
        setLook(onSettings, settings, skin, pick)
        return
    }
    when (zone.value) {
        Zone.MAIN -> enter(zone, look, zoneIdx, Zone.ACCENT)
        Zone.ACCENT -> enter(zone, look, zoneIdx, Zone.NOW)
        Zone.NOW -> enter(zone, look, zoneIdx, Zone.POLE)
        Zone.POLE -> enter(zone, look, zoneIdx, Zone.LOOKS)
        Zone.LOOKS -> {
            // Indexes below `picks.size` are saved Looks; `picks.size` itself is the save chip.
            if (zoneIdx.intValue < picks.size) {
                selPick.intValue = zoneIdx.intValue
                asking.value = false
                return
            }
            if (canSave) {
                // A Look already saved is not added again.
                if (look !in picks) onPicks(picks + look)
                // `picks` is still the list from before `onPicks`, so a newly added Look gives -1
                // here and falls back to `picks.size`, its index once appended (2 picks → 2).
                zoneIdx.intValue = picks.indexOf(look).takeIf { it >= 0 } ?: picks.size
            }
        }
        Zone.LIST, Zone.USE -> onDone()
    }
}

// Back: drop a selected pick first, then leave the Look editor, then close.
private fun back(
    onBack: () -> Unit, selPick: MutableIntState, looking: MutableState<Boolean>, zone: MutableState<Zone>,
) {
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
private fun flowContent(
    picks: List<Look>, shared: Boolean, zone: MutableState<Zone>, zoneIdx: MutableIntState,
    selPick: MutableIntState, asking: MutableState<Boolean>, scope: FlowRowScope,
) = with(scope) {
    picks.forEachIndexed { i, p ->
        val foc = zone.value == Zone.LOOKS && i == zoneIdx.intValue
        if (selPick.intValue == i) {
            // `asking` decides which of the two choices is highlighted; false means "use".
            ChoiceButton(p, "use", !asking.value)
            ChoiceButton(null, "delete", asking.value)
        } else LookChip(p, foc)
    }
    // The save chip sits after the picks, at index `picks.size`.
    if (shared) SaveChip(zone.value == Zone.LOOKS && zoneIdx.intValue == picks.size)
}

/**
 * Luminance runs from 0 to 1, so the two colors must differ by more than a fifth of that range.
 */
private fun readable(a: Color, b: Color): Boolean = abs(a.luminance() - b.luminance()) > 0.2f

private val ring: Color
    get() = if (readable(Retro.hi, Retro.deep)) Retro.hi else Color.White

// contrast-guarded focus ring
private fun Modifier.focusRing(focused: Boolean, shape: Shape): Modifier =
    (if (focused) border(3.dp, ring, shape) else this)
        .padding(3.dp)
