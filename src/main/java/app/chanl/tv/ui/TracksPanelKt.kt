package app.chanl.tv.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chanl.tv.streams.Stream

internal fun panelText(state: MutableState<String?>): String? =
    state.value

// Summary shown next to a tab: what is currently picked in it.
private fun currentLabel(
    audio: List<TrackOption>,
    subtitles: List<TrackOption>,
    stream: Stream?,
    tab: PanelTab,
): String =
    when (tab) {
        PanelTab.OPTIONS -> "Start over, live, info"
        PanelTab.AUDIO -> audio.firstOrNull { it.selected }?.let { "${it.title} ${it.badge}" } ?: "-"
        PanelTab.SUBTITLES -> subtitles.firstOrNull { it.selected }?.title ?: "Off"
        PanelTab.SOURCES -> stream?.let {
            // A null addonName is dropped, so the label may be the quality alone, e.g. "720p".
            listOfNotNull(qualityLabel(it), it.addonName).joinToString(" \u00b7 ")
        } ?: "-"
    }

private fun readFlag(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
private fun OptionsRow(
    onStartOver: () -> Unit,
    onGoLive: () -> Unit,
    infoShown: Boolean,
    onInfo: () -> Unit,
    index: Int,
    requester: FocusRequester,
) {
    when (index) {
        0 -> PanelRow("Start", "Start over", "From the top of this show", false, false, requester, onStartOver)
        1 -> PanelRow("Live", "Go live", "Back to where the channel is now", false, false, requester, onGoLive)
        else -> PanelRow(
            "Info",
            if (infoShown) "Hide stream info" else "Stream info",
            "Plugin, quality and network",
            false,
            infoShown,
            requester,
            onInfo,
        )
    }
}

// Row 0 is "Off"; the following rows are the subtitle tracks.
@Composable
private fun SubtitleRow(
    offSelected: Boolean,
    onPick: (TrackOption?) -> Unit,
    options: List<TrackOption>,
    index: Int,
    requester: FocusRequester,
) {
    if (index == 0) {
        val onClick = remember(onPick) { { onPick(null) } }
        PanelRow("-", "Off", "", true, offSelected, requester, onClick)
    } else {
        // Row 0 is "Off", so the list has options.size + 1 rows and row n maps to options[n - 1].
        val option = options[index - 1]
        val onClick = remember(onPick, option) { { onPick(option) } }
        PanelRow(option.badge, option.title, option.sub, true, option.selected, requester, onClick)
    }
}

// Left/right move between chips, down goes to the list, up is swallowed.
internal fun chipKeys(
    requesters: List<FocusRequester>,
    moveTo: (PanelZone) -> Unit,
    index: Int,
): (Key) -> Boolean = { key ->
    when (key) {
        Key.DirectionLeft -> {
            // At either end getOrNull finds nothing, but the key is still consumed so focus stays
            // in the chip row.
            requesters.getOrNull(index - 1)?.requestFocus()
            true
        }
        Key.DirectionRight -> {
            requesters.getOrNull(index + 1)?.requestFocus()
            true
        }
        Key.DirectionDown -> {
            moveTo(PanelZone.LIST)
            true
        }
        Key.DirectionUp -> true
        else -> false
    }
}

// In mode 1 a "Title match" chip comes first and takes the first focus requester.
private fun LazyListScope.chipRow(
    mode: Int,
    keys: List<String>,
    titleMatch: Boolean,
    requesters: List<FocusRequester>,
    onTitleMatch: (Boolean) -> Unit,
    moveTo: (PanelZone) -> Unit,
    query: MutableState<String?>,
    labels: List<String>,
    counts: Map<String, Int>,
) {
    if (mode == 1) {
        item {
            // Keyed on titleMatch so the lambda flips the current value rather than the one
            // captured at first composition.
            val onClick = remember(onTitleMatch, titleMatch) {
                {
                    // The key filter is cleared before title match is toggled.
                    setPanelText(query, null)
                    onTitleMatch(!titleMatch)
                }
            }
            Chip(
                "Title match \u00b7 " + (if (titleMatch) "on" else "off"),
                titleMatch,
                requesters[0],
                chipKeys(requesters, moveTo, 0),
                onClick,
            )
        }
    }
    itemsIndexed(keys) { index, key ->
        val position = if (mode == 1) index + 1 else index
        val current = panelText(query)
        Chip(
            "${labels.getOrElse(index) { key }} \u00b7 ${counts[key] ?: 0}",
            current == key,
            requesters[position],
            chipKeys(requesters, moveTo, position),
        ) { setPanelText(query, if (current == key) null else key) }
    }
}

/**
 * 2160 or more gives "4K", 1080 gives "1080p", and zero or below gives "?".
 */
private fun qualityLabel(stream: Stream): String =
    when {
        stream.quality >= 2160 -> "4K"
        stream.quality > 0 -> "${stream.quality}p"
        else -> "?"
    }

@Composable
private fun Hint(text: String) {
    BasicText(
        text,
        Modifier.padding(start = 4.dp, bottom = 2.dp),
        style = text(10.sp, Retro.muted),
    )
}
