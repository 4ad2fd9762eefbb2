/*
 * Builds the player's side sheet for picking audio, subtitles and source streams with a TV remote.
 * It also holds helpers that turn ExoPlayer `Tracks` into selectable options and write choices
 * back to the player. `trackOptions` flattens the decodable tracks of one type into `TrackOption`
 * rows, and `pickTrack` and `subtitlesOff` rebuild the player's `trackSelectionParameters`.
 * `TracksPanel` owns no track state: the caller supplies `tab` and `zone` and receives every pick
 * through callbacks. The panel keeps only the plugin filter and its focus requesters. Focus moves
 * between the tab rail, the chip row and the list, and `LaunchedEffect`s request focus in
 * whichever zone is current.
 */
package app.chanl.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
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
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import app.chanl.tv.streams.Stream
import app.chanl.tv.streams.StreamParser
import java.util.Locale

/**
 * Public so callers can size or offset around the sheet; `TracksPanel` uses it as the width of its
 * outer row.
 */
val SheetWidth = 585f.dp
/**
 * Shared clip shape for `PanelRow` and `SourceRow`, so both kinds of row have the same corners.
 */
private val RowShape = RoundedCornerShape(8.dp)
/**
 * Background of a `SourceRow` that is neither focused nor the playing stream.
 */
private val RowBg = Color(0x0FFFFFFF)
/**
 * Background of the `SourceRow` for the stream that is playing, when it is not focused.
 */
private val OnBg = Color(0x1FFFFFFF)

/** One selectable track; [badge] is the channel layout or subtitle format, forced/default tags travel via [sub]. */
data class TrackOption(
    val group: Tracks.Group,
    val index: Int,
    val badge: String,
    val title: String,
    val sub: String,
    val selected: Boolean,
) {
    // Read from the group's format on each access rather than stored. It is null when the format
    // carries no language, and in that case `pickTrack` leaves the language preference untouched.
    val language: String?
        get() = group.getTrackFormat(index).language
}

/** All tracks of [type] the renderers can decode. */
fun trackOptions(tracks: Tracks, type: Int): List<TrackOption> =
    tracks.groups
        .filter { it.type == type }
        .flatMap { group ->
            (0 until group.length)
                .filter { group.isTrackSupported(it) }
                .map { index ->
                    val format = group.getTrackFormat(index)
                    // `index` is the track's position inside its group, not its position in the
                    // returned list, because unsupported tracks are skipped. Audio gets the
                    // channel layout as its badge; any other type gets the subtitle format.
                    TrackOption(
                        group,
                        index,
                        badge = if (type == C.TRACK_TYPE_AUDIO) channels(format) else subFormat(format),
                        title = trackName(format),
                        sub = trackDetails(format, type),
                        selected = group.isTrackSelected(index),
                    )
                }
        }

/**
 * Builds the row title from the display language and the label. Example: language "de" with label
 * "German" gives "German", because a label equal to the language name is dropped. Adding the label
 * "Commentary" gives "German · Commentary". When there is no language and no label, the result is
 * "Unknown".
 */
private fun trackName(format: Format): String {
    // The undetermined code is treated as missing. A tag the JVM cannot name gives a blank display
    // name, so the raw code is shown instead.
    val language = format.language
        ?.takeIf { it != C.LANGUAGE_UNDETERMINED }
        ?.let { lang -> Locale.forLanguageTag(lang).getDisplayLanguage(Locale.US).ifBlank { lang } }
    // Joins whichever parts exist with " · ". An empty list joins to a blank string, which becomes
    // "Unknown".
    return listOfNotNull(
        language,
        format.label?.takeIf { it.isNotBlank() && !it.equals(language, ignoreCase = true) },
    ).joinToString(" · ").ifBlank { "Unknown" }
}

/**
 * Short channel badge for audio rows: 2 gives "2.0" and 6 gives "5.1". An unlisted count such as 3
 * gives "3CH", and an unknown count gives "?".
 */
private fun channels(format: Format): String = when (format.channelCount) {
    Format.NO_VALUE -> "?"
    1 -> "Mono"
    2 -> "2.0"
    6 -> "5.1"
    8 -> "7.1"
    else -> "${format.channelCount}CH"
}

/**
 * Checks the sample MIME type first and falls back to the codecs string. Both are compared against
 * the same MIME constants, and anything unmatched is labelled "Sub".
 */
private fun subFormat(format: Format): String = when (format.sampleMimeType ?: format.codecs) {
    MimeTypes.TEXT_VTT -> "VTT"
    MimeTypes.APPLICATION_SUBRIP -> "SRT"
    MimeTypes.TEXT_SSA -> "ASS"
    MimeTypes.APPLICATION_PGS -> "PGS"
    MimeTypes.APPLICATION_VOBSUB -> "VOB"
    else -> "Sub"
}

/**
 * Builds the detail line under a track title. Example: a 6-channel E-AC3 audio track flagged
 * default gives "E-AC3 · surround · default". A text track flagged forced gives just "forced".
 * With nothing to report the result is an empty string, and `PanelRow` then hides the line.
 */
private fun trackDetails(format: Format, type: Int): String {
    // JOC and plain E-AC3 share one label, as do DTS and DTS-HD. Unlisted types add no codec part.
    val codec = when (format.sampleMimeType) {
        MimeTypes.AUDIO_AAC -> "AAC"
        MimeTypes.AUDIO_AC3 -> "AC3"
        MimeTypes.AUDIO_E_AC3 -> "E-AC3"
        MimeTypes.AUDIO_E_AC3_JOC -> "E-AC3"
        MimeTypes.AUDIO_TRUEHD -> "TrueHD"
        MimeTypes.AUDIO_DTS -> "DTS"
        MimeTypes.AUDIO_DTS_HD -> "DTS"
        MimeTypes.AUDIO_OPUS -> "Opus"
        MimeTypes.AUDIO_FLAC -> "FLAC"
        MimeTypes.AUDIO_MPEG -> "MP3"
        else -> null
    }
    // Only audio gets a channel word: 2 channels read "stereo" and 6 or 8 read "surround". Other
    // counts add nothing.
    val channelTag = when {
        type != C.TRACK_TYPE_AUDIO -> null
        format.channelCount == 2 -> "stereo"
        format.channelCount == 6 || format.channelCount == 8 -> "surround"
        else -> null
    }
    // Codec only shows for audio, even if a text track's MIME type happened to match. Forced and
    // default are tested as separate bits, so one track can show both.
    return listOfNotNull(
        codec.takeIf { type == C.TRACK_TYPE_AUDIO },
        channelTag,
        "forced".takeIf { format.selectionFlags and C.SELECTION_FLAG_FORCED != 0 },
        "default".takeIf { format.selectionFlags and C.SELECTION_FLAG_DEFAULT != 0 },
    ).joinToString(" · ")
}

/** Select [o], remembering its language as the preference. */
fun ExoPlayer.pickTrack(o: TrackOption, type: Int) {
    // Re-enables the track type first, which undoes a previous `subtitlesOff` for text. The
    // override pins this exact track in its group and replaces any other override of the same
    // type. The order of the builder calls is free, because nothing takes effect until `build()`
    // is assigned back.
    trackSelectionParameters = trackSelectionParameters.buildUpon()
        .setTrackTypeDisabled(type, false)
        .setOverrideForType(TrackSelectionOverride(o.group.mediaTrackGroup, o.index))
        .apply {
            // The language preference is stored only when the chosen track has one. That way a
            // track with no language never erases an earlier preference.
            o.language?.let {
                if (type == C.TRACK_TYPE_AUDIO) setPreferredAudioLanguage(it)
                else setPreferredTextLanguage(it)
            }
        }
        .build()
}

/** Turn subtitles off, remembering that choice as a preference. */
fun ExoPlayer.subtitlesOff() {
    // Clears text overrides as well as disabling the type, so no earlier subtitle pick is left
    // pinned. A later `pickTrack` for text turns the type back on.
    trackSelectionParameters = trackSelectionParameters.buildUpon()
        .clearOverridesOfType(C.TRACK_TYPE_TEXT)
        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
        .build()
}

/** e.g. "Audio: English 5.1 · Subs: Off" — null when the stream has no audio. */
fun trackSummary(tracks: Tracks): String? {
    // Uses only decodable audio tracks. A stream whose audio is all unsupported therefore also
    // returns null.
    val audio = trackOptions(tracks, C.TRACK_TYPE_AUDIO)
    if (audio.isEmpty()) return null
    // "?" appears when audio tracks exist but none is selected yet. Otherwise the label is the
    // title plus the channel badge, for example "English 5.1".
    val audioLabel = audio.firstOrNull { it.selected }?.let { it.title + " " + it.badge } ?: "?"
    // Subtitles read "Off" whenever no text track is selected, whether they were disabled or never
    // chosen.
    val subsLabel = trackOptions(tracks, C.TRACK_TYPE_TEXT).firstOrNull { it.selected }?.title ?: "Off"
    return "Audio: $audioLabel · Subs: $subsLabel"
}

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
    // One requester is shared by whichever list is on screen. `RowList` attaches it to row 0 only,
    // so requesting it always lands on the first row of the current tab.
    val firstColumn = remember { FocusRequester() }
    // One requester per tab in the rail. It lets the CATS-zone effect put focus back on the active
    // tab.
    val tabRequesters = remember {
        PanelTab.entries.associateWith { FocusRequester() }
    }

    // Both lists are rebuilt on every recomposition from the `tracks` passed in, so they follow
    // track changes without stored state.
    val audio = trackOptions(tracks, C.TRACK_TYPE_AUDIO)
    val subs = trackOptions(tracks, C.TRACK_TYPE_TEXT)

    // -- Sources -----------------------------------------------------------
    val playingStream = sources.firstOrNull { it.key == playing }

    /** One-line summary under a tab's name in the rail. */
    fun current(t: PanelTab): String = when (t) {
        PanelTab.OPTIONS -> ""
        // Rail subtitle for each tab, shown lowercased. It reads "none" when nothing is selected,
        // "off" for subtitles, and is empty for Options.
        PanelTab.AUDIO -> audio.firstOrNull { it.selected }?.title ?: "none"
        PanelTab.SUBTITLES -> subs.firstOrNull { it.selected }?.title ?: "off"
        PanelTab.SOURCES -> playingStream?.addonName ?: "none"
    }

    // Streams named for this episode; empty when there is no title or nothing matched.
    val named = episodeTitle?.takeIf { it.isNotBlank() }?.let { title ->
        sources.filter { StreamParser.titleMatches(title, it) }
    }.orEmpty()
    // The episode filter applies only when it is on and at least one stream matched. Otherwise
    // `visible` is the very same list object as `sources`, and the hint text below relies on that
    // by checking identity.
    val visible = if (titleMatch && named.isNotEmpty()) named else sources
    // `groupBy` keeps the order in which plugins first appear, so the chips follow the order of
    // the streams.
    val byPlugin = visible.groupBy { it.addonName }
    // Bumper playback and an empty stream list both hide the chips and the list behind a hint.
    val showSources = !bumpers && sources.isNotEmpty()
    val currentPlugin = selectedPlugin.value
    // Falls back to every visible stream when no plugin is picked, or when the picked plugin has
    // no streams left after the episode filter. Example: plugin "A" is picked but the filtered
    // list holds only "B" streams, so all visible streams show.
    val shown = currentPlugin?.let(byPlugin::get).orEmpty().ifEmpty { visible }
    // The leading null stands for the "all" chip.
    val chipList = listOf(null) + byPlugin.keys

    // Row count of the list on screen. It must match what each `RowList` below is given: Options
    // has 3 rows and Subtitles adds the "Off" row. It gates entering the list and drives the
    // bounce back to the rail.
    val listCount = when (tab) {
        PanelTab.OPTIONS -> 3
        PanelTab.AUDIO -> audio.size
        PanelTab.SUBTITLES -> subs.size + 1
        PanelTab.SOURCES -> if (showSources) shown.size else 0
    }

    // If the list empties while it holds focus, for example when tracks change or the tab is
    // switched, the zone goes back to the rail so focus never sits on nothing.
    LaunchedEffect(zone, listCount) {
        if (zone == PanelZone.LIST && listCount == 0) onZone(PanelZone.CATS)
    }
    // Runs on every tab change while in the rail, so Up and Down there move focus along with the
    // tab. `runCatching` keeps a request on a requester that is not attached yet from throwing.
    LaunchedEffect(zone, tab) {
        if (zone == PanelZone.CATS) runCatching { tabRequesters.getValue(tab).requestFocus() }
    }
    // The "this episode" chip leads the chip row when any stream is named for the episode.
    val titleChip = if (named.isNotEmpty()) 1 else 0
    // Rebuilt only when the chip count changes. Its size equals the number of items in the
    // `LazyRow` below, so each chip index has its own requester.
    val chipFocus = remember(chipList.size + titleChip) {
        val count = chipList.size + titleChip
        List(count) { FocusRequester() }
    }
    LaunchedEffect(zone) {
        if (zone == PanelZone.CHIPS) {
            runCatching {
                // Restores focus to the chip of the current filter. Example: with the episode chip
                // present and the second plugin selected (`chipList` index 2), focus goes to
                // `chipFocus[3]`. A plugin no longer in the list gives -1, which is raised to 0,
                // the "all" chip.
                val index = chipList.indexOf(selectedPlugin.value).coerceAtLeast(0) + titleChip
                chipFocus[index].requestFocus()
            }
        }
    }

    // Passed to every list so Left on any row goes back to the rail.
    val toCats = { onZone(PanelZone.CATS) }
    // Up from the first row reaches the chips only on the Sources tab when chips are shown. Null
    // makes `RowList` let Up through and also hides the "plugins" remote hint.
    val toChips = if (tab == PanelTab.SOURCES && showSources) {
        { onZone(PanelZone.CHIPS) }
    } else {
        null
    }

    // Two columns side by side: the fixed-width tab rail, and the content column that takes the
    // rest of the sheet.
    Row(
        modifier = modifier
            .width(SheetWidth)
            .fillMaxHeight()
            .background(Retro.deep.copy(alpha = 0.97f)),
    ) {
        // Tab rail, with one focusable entry per `PanelTab` in declaration order.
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
                // Focus flag kept per rail entry. It sits at a fixed position in the loop because
                // the set of tabs never changes.
                var focused by remember { mutableStateOf(false) }
                // Entering the list is refused when it has no rows, matching the "open list" hint
                // that is hidden in that case.
                val enter = { if (listCount > 0) onZone(PanelZone.LIST) }
                Column(
                    Modifier
                        .fillMaxWidth()
                        .focusRequester(tabRequesters.getValue(t))
                        .onFocusChanged { focused = it.isFocused }
                        .onKeyEvent { k ->
                            if (k.type == KeyEventType.KeyDown) {
                                // Handles navigation on key-down so each press acts once.
                                when (k.key) {
                                    Key.DirectionUp -> {
                                        // Up and Down ask the caller to change the tab rather than
                                        // moving focus directly. The tab effect then focuses the
                                        // new entry. At the first or last tab, `getOrNull` returns
                                        // null and the key is consumed with no change.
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
                                    // Left is consumed so that pressing it in the rail does
                                    // nothing.
                                    Key.DirectionLeft -> true
                                    else -> false
                                }
                            } else if (k.type == KeyEventType.KeyUp && k.key.isSelect()) {
                                // Select acts on key release, the same as in the rows and chips.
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
                    // Second line under the tab name: the current pick from `current`, cut with an
                    // ellipsis.
                    BasicText(
                        text = current(t).lowercase(),
                        style = text(10.sp, if (focused) Retro.navy else Retro.on2),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }

        // Content column for the active tab: title, hint, optional chips, the list, then remote
        // hints at the bottom.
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
            // Passed to each `RowList` as `active`, so a list grabs focus only while the caller
            // says the list zone is current.
            val inList = zone == PanelZone.LIST
            when (tab) {
                PanelTab.OPTIONS -> {
                    Hint("For what's on now.")
                    // The three rows here match `listCount` for Options. The info row shows as on
                    // while `showInfo` is set.
                    RowList(3, firstColumn, inList, toCats, null, tab) { i, fr ->
                        when (i) {
                            0 -> PanelRow("↺", "Start over", "From the beginning.", false, false, fr, onStartOver)
                            1 -> PanelRow("●", "Go live", "Back to real time.", false, false, fr, onGoLive)
                            else -> PanelRow("i", "Stream details", "What's playing.", false, showInfo, fr, onInfo)
                        }
                    }
                }
                PanelTab.AUDIO -> {
                    Hint(
                        if (audio.isEmpty()) "No audio tracks to choose from yet."
                        else "Audio tracks in the stream that's playing. Switching keeps your place.",
                    )
                    // Row i maps straight to `audio[i]`. Picking reports the option to the caller
                    // and does not change the player here.
                    RowList(audio.size, firstColumn, inList, toCats, null, tab) { i, fr ->
                        val option = audio[i]
                        PanelRow(option.badge, option.title, option.sub, true, option.selected, fr) {
                            onAudio(option)
                        }
                    }
                }
                PanelTab.SUBTITLES -> {
                    // The "Off" row shows as selected whenever no subtitle track is selected.
                    val noneSelected = subs.none { it.selected }
                    Hint(
                        if (subs.isEmpty()) "This stream has no subtitles. Subtitle plugins come later."
                        else "Subtitles in the stream that's playing.",
                    )
                    // Row 0 turns subtitles off; the tracks follow.
                    RowList(subs.size + 1, firstColumn, inList, toCats, null, tab) { i, fr ->
                        if (i == 0) {
                            // Picking "Off" reports null, which the caller treats as turning
                            // subtitles off.
                            PanelRow("", "Off", "", true, noneSelected, fr) { onSubtitle(null) }
                        } else {
                            // Rows after the first are shifted down by one because of "Off".
                            val option = subs[i - 1]
                            PanelRow(option.badge, option.title, option.sub, true, option.selected, fr) {
                                onSubtitle(option)
                            }
                        }
                    }
                }
                PanelTab.SOURCES -> {
                    // The hint gives a separate reason for bumpers and for an empty stream list.
                    if (!showSources) {
                        Hint(
                            if (bumpers) "Bumpers come from YouTube. Sources are for shows and films."
                            else "No streams found for this one.",
                        )
                    } else {
                        // The wording switches on whether the episode filter is in effect.
                        // Example: 4 of 12 streams are named for this episode.
                        Hint(
                            if (visible !== sources) {
                                "${visible.size} of ${sources.size} streams are named for this episode. Switching keeps your place."
                            } else {
                                "${sources.size} streams from ${byPlugin.size} plugin" +
                                    (if (byPlugin.size == 1) "" else "s") + ". Switching keeps your place."
                            },
                        )
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                            // Item n is the episode chip when n is below `titleChip`. Later items
                            // map to `chipList[n - titleChip]`.
                            items(titleChip + chipList.size) { n ->
                                val isTitle = n < titleChip
                                val name = if (isTitle) null else chipList[n - titleChip]
                                val label = when {
                                    isTitle -> "this episode"
                                    // The "all" chip counts the visible streams, so its number
                                    // follows the episode filter.
                                    name == null -> "all ${visible.size}"
                                    else -> "$name ${byPlugin[name]?.size ?: 0}"
                                }
                                // The episode chip shows the caller's filter flag; a plugin chip
                                // is on when it is the stored plugin.
                                val on = if (isTitle) titleMatch else selectedPlugin.value == name
                                var focused by remember { mutableStateOf(false) }
                                // The episode chip toggles the filter and clears the plugin
                                // choice, since the plugin counts change. A plugin chip simply
                                // stores its name, so choosing it again keeps it.
                                val pick = {
                                    if (isTitle) {
                                        onTitleMatch(!titleMatch)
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
                                                // Down hands focus to the list through the zone.
                                                // Left and Right are not handled here and go on to
                                                // default focus movement.
                                                onZone(PanelZone.LIST)
                                                true
                                            } else if (k.type == KeyEventType.KeyUp && k.key.isSelect()) {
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
                        // The selected plugin is passed as a `RowList` key, so changing the filter
                        // refocuses row 0 of the new list while the list zone is active.
                        RowList(
                            shown.size, firstColumn, inList, toCats, toChips,
                            tab, selectedPlugin.value ?: "",
                        ) { i, fr ->
                            val stream = shown[i]
                            // The radio marks the stream whose key equals `playing`. Unplayable
                            // streams ignore select inside `SourceRow`.
                            SourceRow(stream, stream.key == playing, fr) { onSource(stream) }
                        }
                    }
                }
            }

            // Remote-control hints for the current zone.
            Row(
                Modifier.padding(start = 4.dp, top = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(15.dp),
            ) {
                when (zone) {
                    PanelZone.CATS -> {
                        RemoteHint(Glyph.UP_DOWN, "category")
                        // Shown only when Right or select can actually enter the list.
                        if (listCount > 0) RemoteHint(Glyph.OK, "open list")
                        RemoteHint(Glyph.BACK, "close")
                    }
                    PanelZone.LIST -> {
                        RemoteHint(Glyph.UP_DOWN, "choose")
                        RemoteHint(Glyph.OK, "select")
                        // Shown only when Up from the first row reaches the chips.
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

/** A focusable column of rows. */
@Composable
private fun ColumnScope.RowList(
    count: Int,
    first: FocusRequester,
    active: Boolean,
    onLeft: () -> Unit,
    onTop: (() -> Unit)?,
    vararg keys: Any,
    row: @Composable (index: Int, focus: FocusRequester?) -> Unit,
) {
    // Fills the space left in the column and holds exactly `count` rows.
    LazyColumn(
        modifier = Modifier.weight(1f).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Items are plain indices. The `row` lambda maps each index to its own data, so `count`
        // must not exceed that data's size.
        itemsIndexed((0 until count).toList()) { index, _ ->
            // Left leaves the list; up on the first row moves to the top bar.
            Box(
                Modifier.onPreviewKeyEvent { event ->
                    when {
                        // Only key-down is acted on, so releases still reach the row's own select
                        // handling.
                        event.type != KeyEventType.KeyDown -> false
                        // As a preview handler this runs before the row's own key handler. Left
                        // leaves the list from any row, not just the first.
                        event.key == Key.DirectionLeft -> { onLeft(); true }
                        // Up on a row other than the first, or when `onTop` is null, falls through
                        // to normal focus movement.
                        event.key == Key.DirectionUp && index == 0 && onTop != null -> { onTop(); true }
                        else -> false
                    }
                },
            ) {
                // Only the first row gets the requester, so the effect focuses the first row.
                row(index, if (index == 0) first else null)
            }
        }
    }
    // Focus the first row while active, again whenever the keys or count change.
    LaunchedEffect(active, *keys, count) {
        // `runCatching` covers a first row that is not composed yet, because its requester cannot
        // take focus then. With no rows, nothing is requested.
        if (active && count > 0) runCatching { first.requestFocus() }
    }
}

/**
 * Radio mark: a 2dp ring, filled with the ring colour inside a 2dp inset when `on` is set. The
 * ring switches colour with focus.
 */
@Composable
private fun Radio(on: Boolean, focused: Boolean) {
    val ring = if (focused) Retro.navy else Retro.white
    Box(
        Modifier
            .size(13.dp)
            .border(2.dp, ring, CircleShape)
            .padding(2.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        if (on) Box(Modifier.fillMaxSize().background(ring, CircleShape))
    }
}

/**
 * Fixed-width pill so badges line up down the list. Its colours swap when the row is focused.
 */
@Composable
private fun Badge(text: String, focused: Boolean) {
    Box(
        Modifier
            .width(46.dp)
            .clip(CircleShape)
            .background(if (focused) Retro.navy else Retro.paper)
            .padding(horizontal = 3.dp, vertical = 2.dp),
        contentAlignment = Alignment.Center,
    ) {
        BasicText(
            text = text,
            style = text(10.sp, color = if (focused) Retro.accent else Retro.navy)
                .copy(textAlign = TextAlign.Center),
            maxLines = 1,
        )
    }
}

/** Selectable row: badge, title and optional subtitle, with a radio in front when [radio] is set. */
@Composable
private fun PanelRow(
    badge: String,
    title: String,
    sub: String,
    radio: Boolean,
    on: Boolean,
    focus: FocusRequester?,
    onClick: () -> Unit,
) {
    // Tracks this row's own focus. It decides the background, text colours and the look of the
    // radio and badge.
    var f by remember { mutableStateOf(false) }
    // Focus outranks the selected state, so a focused selected row looks focused.
    val bg = when {
        f -> Retro.accent
        on -> Color(0x1FFFFFFF)
        else -> Color(0x0FFFFFFF)
    }
    val txt = if (f) Retro.navy else Retro.white
    val sec = if (f) Retro.navy.copy(alpha = 0.8f) else Retro.muted
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (focus != null) Modifier.focusRequester(focus) else Modifier)
            .onFocusChanged { f = it.isFocused }
            .onKeyEvent {
                // Activate on release of a select key
                if (it.type == KeyEventType.KeyUp && it.key.isSelect()) {
                    onClick()
                    true
                } else {
                    false
                }
            }
            .focusable()
            .clip(RowShape)
            .background(bg)
            .padding(horizontal = 9.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Options rows pass false and show no radio; track rows show one.
        if (radio) Radio(on, f)
        Badge(badge, f)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            BasicText(title, style = text(14.sp, txt, FontWeight.Bold), maxLines = 1,
                overflow = TextOverflow.Ellipsis)
            // An empty `sub`, as `trackDetails` can return, leaves just the title line.
            if (sub.isNotEmpty()) BasicText(sub, style = text(10.sp, sec), maxLines = 1,
                overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
private fun SourceRow(
    stream: Stream,
    current: Boolean,
    focus: FocusRequester?,
    onClick: () -> Unit,
) {
    var isFocused by remember { mutableStateOf(false) }
    // Rows without a playable URL stay focusable and visible, but select on them does nothing.
    val playable = stream.playableUrl != null
    // The order sets priority: the playing stream shows "Playing" even when it is unplayable. A
    // stream with unknown cache state shows no status.
    val status = when {
        current -> "Playing"
        !playable -> "Can't play here"
        stream.cached == true -> "Cached"
        stream.cached == false -> "Not cached"
        else -> ""
    }
    // Picks the colour by comparing against the status strings above, so those strings must stay
    // the same in both places.
    val statusColor = when {
        isFocused -> Retro.navy
        status == "Playing" -> Retro.hi
        status == "Cached" -> Retro.green
        status == "Can't play here" -> Retro.muted
        else -> Retro.peach
    }
    // Size is shown in decimal gigabytes: 1 500 000 000 bytes gives "1.5 GB". Missing size or
    // codec parts are left out.
    val meta = listOfNotNull(
        stream.addonName,
        stream.sizeBytes?.let { "%.1f GB".format(it / 1e9) },
        stream.codec?.name?.lowercase(),
    ).joinToString(" · ")
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (focus != null) Modifier.focusRequester(focus) else Modifier)
            .onFocusChanged { isFocused = it.isFocused }
            .onKeyEvent { ev ->
                if (ev.type == KeyEventType.KeyUp && ev.key.isSelect() && playable) {
                    onClick(); true
                } else false
            }
            .focusable()
            .clip(RowShape)
            .background(if (isFocused) Retro.accent else if (current) OnBg else RowBg)
            .padding(horizontal = 9.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        Radio(current, isFocused)
        Badge(qualityLabel(stream), isFocused)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            // Falls back to the plugin name when the stream has no release name, and allows two
            // lines for long names.
            BasicText(
                text = stream.releaseName ?: stream.addonName,
                style = sans(
                    12.sp,
                    when { isFocused -> Retro.navy; playable -> Retro.white; else -> Retro.muted },
                ),
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            BasicText(
                text = meta,
                style = sans(
                    10.sp,
                    if (isFocused) Retro.navy.copy(alpha = 0.8f) else Retro.muted,
                    false,
                ),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        // The status column is left out entirely when there is no status.
        if (status.isNotEmpty()) {
            BasicText(
                text = status,
                style = sans(10.sp, statusColor),
                maxLines = 1, overflow = TextOverflow.Clip,
            )
        }
    }
}

// Summary shown next to a tab: what is currently picked in it.
private fun currentLabel(
    audio: List<TrackOption>,
    subtitles: List<TrackOption>,
    stream: Stream?,
    tab: PanelTab,
): String =
    when (tab) {
        // A fixed description for Options. The other tabs show the current pick, or "-" when there
        // is none.
        PanelTab.OPTIONS -> "Start over, live, info"
        // Example: a selected English 5.1 track gives "English 5.1".
        PanelTab.AUDIO -> audio.firstOrNull { it.selected }?.let { "${it.title} ${it.badge}" } ?: "-"
        PanelTab.SUBTITLES -> subtitles.firstOrNull { it.selected }?.title ?: "Off"
        // Quality then plugin, joined by a middle dot, for example "4K · " followed by the plugin
        // name.
        PanelTab.SOURCES -> stream?.let {
            listOfNotNull(qualityLabel(it), it.addonName).joinToString(" \u00b7 ")
        } ?: "-"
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
    // Maps row index 0 and 1 to start over and go live. Every other index gives the info row,
    // whose title changes with `infoShown`.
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
    // Index 0 is "Off" and reports null. Later indices read `options[index - 1]`, so the caller
    // must give `options.size + 1` rows.
    if (index == 0) {
        // The click lambda is remembered per `onPick`, and per option below, so recompositions
        // pass `PanelRow` the same lambda.
        val onClick = remember(onPick) { { onPick(null) } }
        PanelRow("-", "Off", "", true, offSelected, requester, onClick)
    } else {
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
        // Left and Right move focus to the neighbouring requester. At either end `getOrNull` gives
        // null and the key is still consumed, so focus stays put.
        Key.DirectionLeft -> {
            requesters.getOrNull(index - 1)?.requestFocus()
            true
        }
        Key.DirectionRight -> {
            requesters.getOrNull(index + 1)?.requestFocus()
            true
        }
        // Down hands focus to the list through the zone change.
        Key.DirectionDown -> {
            moveTo(PanelZone.LIST)
            true
        }
        // Up is consumed so focus cannot leave the chip row upward.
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
    // In mode 1 the title chip takes `requesters[0]` and every key chip shifts by one.
    // `requesters` must therefore hold `keys.size + 1` entries in mode 1, and `keys.size`
    // otherwise.
    if (mode == 1) {
        item {
            // Clears the plugin query before toggling title matching, mirroring the reset in
            // `TracksPanel`.
            val onClick = remember(onTitleMatch, titleMatch) {
                {
                    query.value = null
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
    // Each chip's label comes from `labels` at the same index, falling back to the key itself. Its
    // count defaults to 0 when missing from `counts`.
    itemsIndexed(keys) { index, key ->
        val position = if (mode == 1) index + 1 else index
        // Captured while composing, so a click compares against the query shown. Clicking the
        // selected chip clears the query, and clicking any other chip selects it.
        val current = query.value
        Chip(
            "${labels.getOrElse(index) { key }} \u00b7 ${counts[key] ?: 0}",
            current == key,
            requesters[position],
            chipKeys(requesters, moveTo, position),
        ) { query.value = if (current == key) null else key }
    }
}

/**
 * Example: 2160 or more gives "4K", 720 gives "720p", and 0 or less gives "?".
 */
private fun qualityLabel(stream: Stream): String =
    when {
        stream.quality >= 2160 -> "4K"
        stream.quality > 0 -> "${stream.quality}p"
        else -> "?"
    }

/**
 * Muted one-line explanation placed above each tab's list.
 */
@Composable
private fun Hint(text: String) {
    BasicText(
        text,
        Modifier.padding(start = 4.dp, bottom = 2.dp),
        style = text(10.sp, Retro.muted),
    )
}

// A focusable chip that shows a label and reports key and click input.
@Composable
internal fun Chip(label: String, on: Boolean, focus: FocusRequester,
                  onKey: (Key) -> Boolean, onClick: () -> Unit) {
    // Focus flag for this chip alone. It drives the background and text colour.
    val focused = remember { mutableStateOf(false) }
    Box(
        Modifier.focusRequester(focus).onFocusChanged { focused.value = it.isFocused }
            .onKeyEvent { k ->
                if (k.type == KeyEventType.KeyDown && onKey(k.key)) true
                else if (k.type == KeyEventType.KeyUp && k.key.isSelect()) { onClick(); true }
                else false
            }.focusable()
            .clip(CircleShape)
            .background(if (focused.value) Retro.accent else Color(if (on) 0x40FFFFFF else 0x14FFFFFF))
            .padding(horizontal = 9.dp, vertical = 3.dp)
    ) {
        // Focused beats on, which beats off, for the text colour.
        val fg = if (focused.value) Retro.navy else if (on) Retro.white else Retro.muted
        BasicText(label, style = sans(10.sp, fg, on || focused.value), maxLines = 1)
    }
}
