package app.chanl.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.C
import androidx.media3.common.Tracks
import app.chanl.tv.streams.Stream
import app.chanl.tv.streams.StreamParser

/** Width of the track-panel sheet. */
private val SheetWidth = 585.dp

/**
 * The track-panel sheet: a rail of tabs on the left, the chosen tab's list on the right.
 *
 *  - **Options** — actions on what is playing.
 *  - **Audio**, **Subtitles** — tracks of the stream that's playing.
 *  - **Sources** — the streams found, filterable by plugin and by episode title.
 *
 * Pure presentational: every action goes back to the caller.
 */
@Composable
fun TracksPanel(
    tab: PanelTab,
    zone: PanelZone,
    onZone: (PanelZone) -> Unit,
    onTab: (PanelTab) -> Unit,
    tracks: Tracks,
    sources: List<Stream>,
    /** Names which episode the sources belong to. */
    episodeTitle: String? = null,
    /** Whether the sources column is filtered to *this* episode. */
    titleMatch: Boolean = false,
    onTitleMatch: (Boolean) -> Unit = {},
    playing: String?,
    bumpers: Boolean,
    onAudio: (TrackOption) -> Unit,
    /** Called with null to turn subtitles off. */
    onSubtitle: (TrackOption?) -> Unit,
    onSource: (Stream) -> Unit,
    /** Jump to the beginning of what's playing. */
    onStartOver: () -> Unit = {},
    /** Rejoin real time. */
    onGoLive: () -> Unit = {},
    /** Open stream details. */
    onInfo: () -> Unit = {},
    showInfo: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The columns never move; only the highlight does.
    val selectedPlugin = remember { mutableStateOf<String?>(null) }
    val firstColumn = remember { FocusRequester() }
    val tabRequesters = remember {
        PanelTab.entries.associateWith { FocusRequester() }
    }

    val audio = trackOptions(tracks, C.TRACK_TYPE_AUDIO)
    val subs = trackOptions(tracks, C.TRACK_TYPE_TEXT)

    // -- Sources -----------------------------------------------------------
    val playingStream = sources.firstOrNull { it.key == playing }

    /** One-line summary under a tab's name in the rail. */
    fun current(t: PanelTab): String = when (t) {
        PanelTab.OPTIONS -> ""
        // Fallback when no track is selected, for example "none" for audio and "off" for
        // subtitles.
        PanelTab.AUDIO -> audio.firstOrNull { it.selected }?.title ?: "none"
        PanelTab.SUBTITLES -> subs.firstOrNull { it.selected }?.title ?: "off"
        // Shows the plugin of the stream whose key equals playing, or "none" when no source has
        // that key.
        PanelTab.SOURCES -> playingStream?.addonName ?: "none"
    }

    // Streams named for this episode; empty when there is no title or nothing matched.
    val named = episodeTitle?.takeIf { it.isNotBlank() }?.let { title ->
        sources.filter { StreamParser.titleMatches(title, it) }
    }.orEmpty()
    // The episode filter only applies when at least one stream matched; otherwise the toggle has
    // no effect and every source shows.
    val visible = if (titleMatch && named.isNotEmpty()) named else sources
    val byPlugin = visible.groupBy { it.addonName }
    // Bumpers hide sources even when streams were found.
    val showSources = !bumpers && sources.isNotEmpty()
    val currentPlugin = selectedPlugin.value
    // A plugin picked before the title filter changed may have no group in byPlugin now; the
    // lookup then gives null, and the empty result falls back to every visible stream, so the list
    // never empties just because of a stale pick.
    val shown = currentPlugin?.let(byPlugin::get).orEmpty().ifEmpty { visible }
    // The leading null is the "all" chip; the plugin names follow in byPlugin's key order.
    val chipList = listOf(null) + byPlugin.keys

    // These counts must match the row counts handed to RowList below: three options, one row per
    // audio track, subtitles plus the "Off" row, and no rows when sources are hidden.
    val listCount = when (tab) {
        PanelTab.OPTIONS -> 3
        PanelTab.AUDIO -> audio.size
        PanelTab.SUBTITLES -> subs.size + 1
        PanelTab.SOURCES -> if (showSources) shown.size else 0
    }

    // If the open list becomes empty while it holds focus, send focus back to the rail so it isn't
    // left on nothing.
    LaunchedEffect(zone, listCount) {
        if (zone == PanelZone.LIST && listCount == 0) onZone(PanelZone.CATS)
    }
    LaunchedEffect(zone, tab) {
        // requestFocus on a requester not yet attached to a node throws; runCatching drops that
        // and the request is retried on the next zone or tab change.
        if (zone == PanelZone.CATS) runCatching { tabRequesters.getValue(tab).requestFocus() }
    }
    // The "this episode" chip leads the chip row when any stream is named for the episode.
    val titleChip = if (named.isNotEmpty()) 1 else 0
    // Keyed on the chip count so the requester list is rebuilt whenever chips appear or vanish;
    // chipFocus[n] in the row below must always have one requester per chip.
    val chipFocus = remember(chipList.size + titleChip) {
        val count = chipList.size + titleChip
        List(count) { FocusRequester() }
    }
    LaunchedEffect(zone) {
        if (zone == PanelZone.CHIPS) {
            runCatching {
                // A stale plugin gives indexOf -1, which is clamped to 0, the "all" chip. The
                // titleChip offset skips the leading "this episode" chip. For example, with the
                // title chip present and the second plugin picked, focus goes to 2 + 1 = 3.
                val index = chipList.indexOf(selectedPlugin.value).coerceAtLeast(0) + titleChip
                chipFocus[index].requestFocus()
            }
        }
    }

    val toCats = { onZone(PanelZone.CATS) }
    // Null when the chip row isn't shown, so the list offers no way up to the chips, and the
    // "plugins" hint is dropped.
    val toChips = if (tab == PanelTab.SOURCES && showSources) {
        { onZone(PanelZone.CHIPS) }
    } else {
        null
    }

    Row(
        modifier = modifier
            .width(SheetWidth)
            .fillMaxHeight()
            .background(Retro.deep.copy(alpha = 0.97f)),
    ) {
        Column(
            Modifier
                .width(150.dp)
                .fillMaxHeight()
                .background(Retro.background)
                .padding(horizontal = 10.dp, vertical = 30.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            for (t in PanelTab.entries) {
                val active = t == tab
                var focused by remember { mutableStateOf(false) }
                // The list is entered only when it has rows to focus.
                val enter = { if (listCount > 0) onZone(PanelZone.LIST) }
                Column(
                    Modifier
                        .fillMaxWidth()
                        .focusRequester(tabRequesters.getValue(t))
                        .onFocusChanged { focused = it.isFocused }
                        .onKeyEvent { k ->
                            if (k.type == KeyEventType.KeyDown) {
                                when (k.key) {
                                    Key.DirectionUp -> {
                                        // No wrap-around: at the first or last tab, getOrNull
                                        // gives null and nothing changes, but the key is still
                                        // consumed.
                                        PanelTab.entries.getOrNull(t.ordinal - 1)?.let(onTab)
                                        true
                                    }
                                    Key.DirectionDown -> {
                                        PanelTab.entries.getOrNull(t.ordinal + 1)?.let(onTab)
                                        true
                                    }
                                    Key.DirectionRight -> {
                                        enter()
                                        true
                                    }
                                    // Left is consumed so focus can't leave the rail that way.
                                    Key.DirectionLeft -> true
                                    else -> false
                                }
                            } else if (k.type == KeyEventType.KeyUp && isSelect(k.key)) {
                                enter()
                                true
                            } else {
                                false
                            }
                        }
                        .focusable()
                        .clip(RoundedCornerShape(8.dp))
                        .background(
                            if (focused) Retro.accent
                            else if (active) Color(0x33FFFFFF)
                            else Color.Transparent,
                        )
                        .padding(horizontal = 12.dp, vertical = 9.dp),
                    verticalArrangement = Arrangement.spacedBy(1.dp),
                ) {
                    BasicText(
                        text = t.label.lowercase(),
                        style = headline(16.sp, if (focused) Retro.navy else Retro.on).copy(letterSpacing = 0.sp),
                        maxLines = 1,
                    )
                    BasicText(
                        text = current(t).lowercase(),
                        style = text(10.sp, if (focused) Retro.navy else Retro.on2),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }

        Column(
            Modifier
                .weight(1f)
                .fillMaxHeight()
                .padding(start = 16.dp, top = 27.dp, end = 16.dp, bottom = 14.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            BasicText(
                text = tab.label.lowercase(),
                modifier = Modifier.padding(start = 4.dp),
                style = text(11.sp, Retro.hi),
            )
            val inList = zone == PanelZone.LIST
            when (tab) {
                PanelTab.OPTIONS -> {
                    Hint("For what's on now.")
                    RowList(3, firstColumn, inList, toCats, null, tab) { i, fr ->
                        when (i) {
                            0 -> PanelRow("↺", "Start over", "From the beginning.", true, false, fr, onStartOver)
                            1 -> PanelRow("●", "Go live", "Back to real time.", true, false, fr, onGoLive)
                            else -> PanelRow("i", "Stream details", "What's playing.", showInfo, false, fr, onInfo)
                        }
                    }
                }
                PanelTab.AUDIO -> {
                    Hint(
                        if (audio.isEmpty()) "No audio tracks to choose from yet."
                        else "Audio tracks in the stream that's playing. Switching keeps your place.",
                    )
                    RowList(audio.size, firstColumn, inList, toCats, null, tab) { i, fr ->
                        val option = audio[i]
                        PanelRow(option.badge, option.title, option.sub, true, option.selected, fr) {
                            onAudio(option)
                        }
                    }
                }
                PanelTab.SUBTITLES -> {
                    // The "Off" row shows as selected exactly when no subtitle track is selected.
                    val noneSelected = subs.none { it.selected }
                    Hint(
                        if (subs.isEmpty()) "This stream has no subtitles. Subtitle plugins come later."
                        else "Subtitles in the stream that's playing.",
                    )
                    // Row 0 turns subtitles off; the tracks follow.
                    RowList(subs.size + 1, firstColumn, inList, toCats, null, tab) { i, fr ->
                        if (i == 0) {
                            PanelRow("", "Off", "", true, noneSelected, fr) { onSubtitle(null) }
                        } else {
                            // Row 0 is "Off", so row i maps to track i - 1.
                            val option = subs[i - 1]
                            PanelRow(option.badge, option.title, option.sub, true, option.selected, fr) {
                                onSubtitle(option)
                            }
                        }
                    }
                }
                PanelTab.SOURCES -> {
                    if (!showSources) {
                        Hint(
                            if (bumpers) "Bumpers come from YouTube. Sources are for shows and films."
                            else "No streams found for this one.",
                        )
                    } else {
                        // An identity check: visible is a separate filtered list only when the
                        // episode filter is applied, and is sources itself otherwise.
                        Hint(
                            if (visible !== sources) {
                                "${visible.size} of ${sources.size} streams are named for this episode. Switching keeps your place."
                            } else {
                                "${sources.size} streams from ${byPlugin.size} plugin" +
                                    (if (byPlugin.size == 1) "" else "s") + ". Switching keeps your place."
                            },
                        )
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                            items(titleChip + chipList.size) { n ->
                                val isTitle = n < titleChip
                                // n counts the title chip first, so plugin chips are offset by
                                // titleChip.
                                val name = if (isTitle) null else chipList[n - titleChip]
                                val label = when {
                                    isTitle -> "this episode"
                                    // The count is of visible streams, so it shrinks while the
                                    // episode filter is on.
                                    name == null -> "all ${visible.size}"
                                    else -> "$name ${byPlugin[name]?.size ?: 0}"
                                }
                                // The title chip's highlight follows titleMatch; plugin chips are
                                // highlighted when they match the picked plugin, with null
                                // standing for "all".
                                val on = if (isTitle) titleMatch else selectedPlugin.value == name
                                var focused by remember { mutableStateOf(false) }
                                val pick = {
                                    if (isTitle) {
                                        onTitleMatch(!titleMatch)
                                        // Toggling the episode filter changes which plugins exist,
                                        // so the plugin pick goes back to "all".
                                        selectedPlugin.value = null // filter changes, reset the chip
                                    } else {
                                        selectedPlugin.value = name
                                    }
                                }
                                BasicText(
                                    text = label.lowercase(),
                                    modifier = Modifier
                                        .focusRequester(chipFocus[n])
                                        .onFocusChanged { focused = it.isFocused }
                                        .onKeyEvent { k ->
                                            if (k.type == KeyEventType.KeyDown && k.key == Key.DirectionDown) {
                                                // Down moves to the list; left and right are left to
                                                // default focus movement along the chip row.
                                                onZone(PanelZone.LIST)
                                                true
                                            } else if (k.type == KeyEventType.KeyUp && isSelect(k.key)) {
                                                pick()
                                                true
                                            } else {
                                                false
                                            }
                                        }
                                        .focusable()
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(
                                            if (focused) Retro.accent
                                            else if (on) Color(0x33FFFFFF)
                                            else Color.Transparent,
                                        )
                                        .padding(horizontal = 10.dp, vertical = 5.dp),
                                    style = text(11.sp, if (focused) Retro.navy else Retro.on),
                                    maxLines = 1,
                                )
                            }
                        }
                        RowList(
                            shown.size, firstColumn, inList, toCats, toChips,
                            tab, selectedPlugin.value ?: "",
                        ) { i, fr ->
                            val stream = shown[i]
                            SourceRow(stream, stream.key == playing, fr) { onSource(stream) }
                        }
                    }
                }
            }

            Row(
                Modifier.padding(start = 4.dp, top = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(15.dp),
            ) {
                when (zone) {
                    PanelZone.CATS -> {
                        RemoteHint(Glyph.UP_DOWN, "category")
                        if (listCount > 0) RemoteHint(Glyph.OK, "open list")
                        RemoteHint(Glyph.BACK, "close")
                    }
                    PanelZone.LIST -> {
                        RemoteHint(Glyph.UP_DOWN, "choose")
                        RemoteHint(Glyph.OK, "select")
                        if (toChips != null) RemoteHint(Glyph.UP, "plugins")
                        RemoteHint(Glyph.LEFT_RIGHT, "categories")
                    }
                    PanelZone.CHIPS -> {
                        RemoteHint(Glyph.LEFT_RIGHT, "plugin")
                        RemoteHint(Glyph.OK, "filter")
                        RemoteHint(Glyph.DOWN, "list")
                        RemoteHint(Glyph.BACK, "categories")
                    }
                }
            }
        }
    }
}
