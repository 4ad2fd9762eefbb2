/*
 * Draws a two-pane settings page for remote or touch: a rail of sections on the left, the chosen
 * section's rows on the right, and remote hints along the bottom. SettingsScreen rebuilds every
 * section from the AppSettings it is given on each composition. Each Choice row reads its
 * highlighted option from those settings and carries a lambda that returns an edited copy, which
 * goes out through onChange; the new settings come back in as a parameter. Three remembered states
 * hold which pane is active, the selected section and the selected row, and they are written by
 * SettingsKeyHandler, the tap handlers and the helpers open, move and activate. Rows are sealed
 * Item types: Choice, Link and Action can take focus, Info cannot, and the navigation helpers step
 * over it.
 */
package app.chanl.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.chanl.tv.data.AppSettings
import app.chanl.tv.data.Banners
import app.chanl.tv.data.MaxQuality
import app.chanl.tv.data.Reveal
import app.chanl.tv.data.RowArt
import app.chanl.tv.data.ScreenEdges
import app.chanl.tv.data.Session
import app.chanl.tv.data.Speed
import app.chanl.tv.data.Strength
import app.chanl.tv.data.sizeLimits

/**
 * startAtSkin opens the page with the row pane already active. The section and row indices both
 * start at 0, and the Guide section's first row is the Skin link, so that row comes up focused.
 */
@Composable
fun SettingsScreen(
    settings: AppSettings,
    session: Session?,
    version: String,
    onCheckUpdates: () -> Unit,
    onChange: (AppSettings) -> Unit,
    onLink: () -> Unit,
    onUnlink: () -> Unit,
    onReloadGuide: () -> Unit,
    onReloadPlugins: () -> Unit,
    onSkins: () -> Unit,
    startAtSkin: Boolean = false,
) {
    // Rebuilt on every composition, so the options shown always match the settings passed in. The
    // order here is the order of the rail, and sectionIndex points into this list.
    val sections = buildList {
        add(Section("Guide", "Skin, previews, clock", buildList {
            // Right or OK runs onSkins. The value text on the right comes from
            // skinLabel(settings).
            add(Item.Link(
                "Skin",
                "How the guide and playback banner look. Browse skins and tune their colours.",
                skinLabel(settings), onSkins,
            ))
            // Rows that use onOff list the true option first: livePreview true gives index 0,
            // shown as "On", and picking index 0 writes true back.
            add(Item.Choice(
                "Live preview", "Plays the channel you pick with OK in the guide.",
                listOf("On", "Off"), onOff(settings.livePreview),
            ) { settings.copy(livePreview = it == 0) })
            // This row lists the true option second, so its index is built by hand: previewSound
            // true gives 1, shown as "On", and the lambda maps 1 back to true.
            add(Item.Choice(
                "Preview sound", "Whether the guide's preview plays with sound.",
                listOf("Muted", "On"), if (settings.previewSound) 1 else 0,
            ) { settings.copy(previewSound = it == 1) })
            add(Item.Choice(
                "Episode still while tuning in",
                "Shows the episode image until the preview video starts.",
                listOf("On", "Off"), onOff(settings.episodeStill),
            ) { settings.copy(episodeStill = it == 0) })
            add(Item.Choice(
                "Show season & episode on guide cards",
                "A second line under each show's name in the guide.",
                listOf("On", "Off"), onOff(settings.guideEpisodes),
            ) { settings.copy(guideEpisodes = it == 0) })
            // Same pattern as preview sound: clock24h true gives index 1, shown as "24-hour".
            add(Item.Choice(
                "Clock", "Time format in the guide and player.",
                listOf("12-hour", "24-hour"), if (settings.clock24h) 1 else 0,
            ) { settings.copy(clock24h = it == 1) })
            // Left out when isTv is true, so the Guide section has one row fewer there. Enum rows
            // use the ordinal as the index and entries[it] to map back, so the labels must be
            // listed in entries order, as map over entries does.
            if (!isTv) add(Item.Choice(
                "Screen edges",
                "How far the guide, banners and menus stay in from the sides. " +
                    "The video always fills the screen.",
                ScreenEdges.entries.map { it.label }, settings.screenEdges.ordinal,
            ) { settings.copy(screenEdges = ScreenEdges.entries[it]) })
            // Only listed while DualScreen.available is true. It uses onOff, so dualScreen true
            // shows "Guide below".
            if (DualScreen.available) add(Item.Choice(
                "Second screen",
                "The guide on the second screen and the picture on this one. " +
                    "Receiver skins stay on one screen.",
                listOf("Guide below", "Off"), onOff(settings.dualScreen),
            ) { settings.copy(dualScreen = it == 0) })
        }))
        // The footnote given after the rows is drawn under the scrolling list, not inside it.
        add(Section("Artwork", "Backdrops, banners, reveal", listOf(
            Item.Choice(
                "Show artwork", "The show's backdrop behind its title and description.",
                listOf("On", "Off"), onOff(settings.heroArt),
            ) { settings.copy(heroArt = it == 0) },
            Item.Choice(
                "Show artwork strength", "How strongly the backdrop shows.",
                Strength.entries.map { it.label }, settings.heroArtStrength.ordinal,
            ) { settings.copy(heroArtStrength = Strength.entries[it]) },
            Item.Choice(
                "Channel banners",
                "The channel's colour and cover art, revealed as you land on it.",
                Banners.entries.map { it.label }, settings.banners.ordinal,
            ) { settings.copy(banners = Banners.entries[it]) },
            Item.Choice(
                "Cover art in banners", "Off leaves just the channel's colour.",
                listOf("On", "Off"), onOff(settings.bannerArt),
            ) { settings.copy(bannerArt = it == 0) },
            Item.Choice(
                "Artwork in rows", "A show's art fades into the right of its guide cell.",
                RowArt.entries.map { it.label }, settings.rowArt.ordinal,
            ) { settings.copy(rowArt = RowArt.entries[it]) },
            Item.Choice(
                "Row artwork strength", "How strongly the art in the cells shows.",
                Strength.entries.map { it.label }, settings.rowArtStrength.ordinal,
            ) { settings.copy(rowArtStrength = Strength.entries[it]) },
            Item.Choice(
                "Reveal", "How the banner and the row's art come in when you land on a channel.",
                Reveal.entries.map { it.label }, settings.reveal.ordinal,
            ) { settings.copy(reveal = Reveal.entries[it]) },
            Item.Choice(
                "Reveal speed", "How quickly they come in.",
                Speed.entries.map { it.label }, settings.revealSpeed.ordinal,
            ) { settings.copy(revealSpeed = Speed.entries[it]) },
            Item.Choice(
                "Animate while flipping",
                "Off: flipping through channels quickly shows each banner at once, " +
                    "and the art comes in when you stop. Smoother on slower boxes.",
                listOf("On", "Off"), onOff(settings.animateFlipping),
            ) { settings.copy(animateFlipping = it == 0) },
        ), "For the chanl skin; artwork in rows also applies to chanl 0.9 and 0.5. " +
            "Nothing animates when Android's animations are off."))
        // Tune-in and subtitle rows build their index by hand with the true option second; the
        // audio row uses onOff with "English" first.
        add(Section("Playback", "Tuning in, subtitles, audio", listOf(
            Item.Choice(
                "When you tune in", "Join the show where it is, like real TV, or start it from the top.",
                listOf("Join live", "From the start"), if (settings.tuneFromStart) 1 else 0,
            ) { settings.copy(tuneFromStart = it == 1) },
            Item.Choice(
                "Subtitles", "English subtitles whenever a release has them. Forced " +
                    "ones (foreign dialogue) always show.",
                listOf("Off", "English"), if (settings.subtitles) 1 else 0,
            ) { settings.copy(subtitles = it == 1) },
            Item.Choice(
                "Audio language", "Dual-audio releases often default to another language.",
                listOf("English", "Release default"), onOff(settings.englishAudio),
            ) { settings.copy(englishAudio = it == 0) },
        ), "Change audio or subtitles for one show from the player's Audio and Subtitles buttons."))
        // In Largest file, sizeLimits holds sizes in GB and 0 is labelled "No limit". A stored
        // maxSizeGb that isn't in the list makes indexOf return -1, which coerceAtLeast turns into
        // 0, so the first option shows as picked.
        add(Section("Streams", "Quality, language, cached only", listOf(
            Item.Choice(
                "Quality", "Which resolution to try first. Others are still used when it isn't there.",
                MaxQuality.entries.map { it.label }, settings.maxQuality.ordinal,
            ) { settings.copy(maxQuality = MaxQuality.entries[it]) },
            Item.Choice(
                "Cached only", "Only releases your debrid service already has, so they start at once.",
                listOf("On", "Off"), onOff(settings.cachedOnly),
            ) { settings.copy(cachedOnly = it == 0) },
            Item.Choice(
                "Dubbed and foreign releases", "Releases in other languages go last, or count like any other.",
                listOf("Last", "Any order"), onOff(settings.englishFirst),
            ) { settings.copy(englishFirst = it == 0) },
            Item.Choice(
                "Video codec", "H.264 plays smoothly on every TV box; HEVC can stutter on cheaper ones.",
                listOf("H.264 first", "Any"), onOff(settings.h264First),
            ) { settings.copy(h264First = it == 0) },
            Item.Choice(
                "Largest file", "Skip very big files on a slow connection.",
                sizeLimits.map { if (it == 0) "No limit" else "$it GB" },
                sizeLimits.indexOf(settings.maxSizeGb).coerceAtLeast(0),
            ) { settings.copy(maxSizeGb = sizeLimits[it]) },
        ), "Your plugins find the streams; these choose which plays first. " +
            "Cached only and Largest file also leave some out of the player's Sources list."))
        // The rail subtitle and the rows depend on the session. With no session there is a single
        // Link this TV action. With a session there is an unlink action plus refresh and reload
        // actions, each handing off to its callback.
        add(Section(
            "Account", session?.email ?: "Not linked",
            if (session == null) listOf(
                Item.Action("Link this TV", "Sign in on the web and enter a code. Your channels and plugins follow.", "OK to link", onLink),
            ) else listOf(
                Item.Action("Linked to ${session.email}", "Your channels and plugins come from this account.", "OK to unlink", onUnlink),
                Item.Action("Refresh channels", "Gets the latest schedules now instead of within 15 minutes.", "OK to refresh", onReloadGuide),
                Item.Action("Reload plugins", "Reads your plugin list again after changing it on the web.", "OK to reload", onReloadPlugins),
            ),
        ))
        // Most rows here are Info and can't take focus. Check for updates is the row that open
        // lands on, and up and down can't leave it, because every other row is Info.
        add(Section("About", "chanl $version \u00b7 licenses", listOf(
            Item.Info("chanl $version", "Live TV channels from your Stremio and Nuvio plugins."),
            Item.Action(
                "Check for updates",
                "chanl looks for a new version each time it opens. This checks now.",
                "OK to check",
                onCheckUpdates,
            ),
            Item.Info("Geist and Inter", "Fonts by the Geist Project and the Inter Project Authors \u00b7 SIL Open Font License 1.1"),
            Item.Info(
                "Doto, Geist Mono, Fira Sans Extra Condensed, Noto Sans Display",
                "Skin fonts by \u00d3liver Lalan, the Geist Project, Mozilla, Carrois and Google \u00b7 SIL Open Font License 1.1",
            ),
            Item.Info("AndroidX Media3", "Video playback \u00b7 Apache License 2.0"),
            Item.Info("NewPipe Extractor", "YouTube bumpers without the YouTube app \u00b7 GNU GPL v3"),
            Item.Info("Coil, Kotlin, Jetpack Compose", "Images and UI \u00b7 Apache License 2.0"),
        )))
    }

    // Kept as a MutableState object, not only as a delegated var, so that SettingsKeyHandler and
    // open can write it from outside this function.
    val zoneState = remember { mutableStateOf(if (startAtSkin) SettingsZone.ITEMS else SettingsZone.SECTIONS) }
    // Reads and writes inside this function go through zoneState, so they share state with the key
    // handler.
    var zone by zoneState
    // Index into sections. The key handler keeps it within 0..lastIndex.
    val sectionIndex = remember { mutableIntStateOf(0) }
    // Index into the current section's items. open sets it to the first focusable row each time
    // the row pane is entered with a key.
    val itemIndex = remember { mutableIntStateOf(0) }
    // section and items follow sectionIndex, so selecting another section in the rail swaps the
    // right pane on the next composition.
    val section = sections[sectionIndex.intValue]
    val items = section.items
    // Drives the back handler, the highlights and the hint bar.
    val inItems = zone == SettingsZone.ITEMS

    // Back is caught only while the row pane is active, and it returns to the rail. On the rail
    // this handler is off and back passes on, which the hint labels as going back to the guide.
    BackHandler(inItems) { zone = SettingsZone.SECTIONS }
    // Lets the first composition put focus on the root Column.
    val root = remember { FocusRequester() }
    // Runs once, so remote keys reach the preview handler without a touch. runCatching drops any
    // failure from the request.
    LaunchedEffect(Unit) { runCatching { root.requestFocus() } }

    // The focus requester, the preview key handler and focusable all sit on one root Column. The
    // page is therefore a single focus target, and highlights are drawn from the zone and indices,
    // not from Compose focus. A new SettingsKeyHandler is built on each composition, so it always
    // sees the current section's items.
    Column(
        Modifier
            .fillMaxSize()
            .background(Retro.background)
            .focusRequester(root)
            .onPreviewKeyEvent(SettingsKeyHandler(items, sections, onChange, zoneState, itemIndex, sectionIndex))
            .focusable()
            .padding(start = 24.dp, top = 20.dp, end = 24.dp, bottom = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // weight(1f) gives this row the height left over after the hint row.
        Row(
            Modifier.fillMaxWidth().weight(1f),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Sections
            Column(
                Modifier.width(190.dp).fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // A rail entry has three looks: accent fill when it is selected and the rail is
                // active, a faint fill with a side bar when it is selected while the rows are
                // active, and no fill otherwise.
                sections.forEachIndexed { i, s ->
                    val selected = i == sectionIndex.intValue
                    val focused = selected && zone == SettingsZone.SECTIONS
                    // Tapping an entry selects that section and puts the page back on the rail.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .onTap { sectionIndex.intValue = i; zone = SettingsZone.SECTIONS }
                            .background(
                                if (focused) Retro.accent else if (selected) Color(0x14FFFFFF) else Color.Transparent,
                                RoundedCornerShape(7.dp),
                            )
                            .padding(start = 14.dp, top = 8.dp, end = 10.dp, bottom = 8.dp),
                    ) {
                        // The bar is shifted 14dp left into the Box's 14dp start padding, so it
                        // sits on the rail's edge.
                        if (selected && !focused) Box(
                            Modifier.width(3.dp).height(26.dp)
                                .align(Alignment.CenterStart)
                                .offset(x = (-14).dp)
                                .background(Retro.accent, RoundedCornerShape(2.dp)),
                        )
                        Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                            // Navy text on the accent fill when focused, so the name stays
                            // readable.
                            BasicText(s.name, style = sans(15.sp, color = if (focused) Retro.navy else Retro.on))
                            // The subtitle is held to one line and ellipsized, because the rail is
                            // a fixed 190dp wide.
                            BasicText(
                                s.sub, style = sans(body, if (focused) Retro.navy else Retro.on2, false),
                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }

            // Content
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .background(Retro.panel, RoundedCornerShape(9.dp))
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // The heading stays fixed above the scrolling rows.
                BasicText(
                    section.name, style = headline(22.sp, Retro.hi),
                    modifier = Modifier.padding(bottom = 4.dp),
                )
                // A fresh scroll position for each section.
                val scroll = remember(sectionIndex.intValue) { ScrollState(0) }
                // weight(1f) leaves room for the footnote below, so only the rows scroll.
                Column(
                    Modifier.weight(1f).verticalScroll(scroll),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Each row works out whether it is focused from the zone and itemIndex, not
                    // from Compose focus.
                    items.forEachIndexed { i, item ->
                        val focused = inItems && i == itemIndex.intValue
                        // One requester per row position, remembered so that slot keeps it across
                        // compositions.
                        val bring = remember { BringIntoViewRequester() }
                        // Keyed on focused, so the scroll runs once each time a row becomes the
                        // focused one. This keeps rows reached with up and down inside the visible
                        // part of the list.
                        LaunchedEffect(focused) { if (focused) bring.bringIntoView() }
                        ItemRow(
                            item, focused,
                            Modifier
                                .bringIntoViewRequester(bring)
                                // A tap focuses the item and activates it; a Choice
                                // moves on to its next option.
                                .onTap {
                                    // Info rows ignore taps and leave the index and zone as they
                                    // are.
                                    if (interactive(items, i)) {
                                        itemIndex.intValue = i
                                        zone = SettingsZone.ITEMS
                                        // Uses the same activate as the centre key, so a tapped
                                        // Choice wraps from its last option back to the first.
                                        activate(onChange, item)
                                    }
                                },
                        )
                    }
                }
                // Only sections that were given a footnote draw this line.
                section.footnote?.let {
                    BasicText(it, style = sans(body, Retro.muted, false), modifier = Modifier.padding(top = 6.dp))
                }
            }
        }

        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The hints follow the zone, so they need changing along with SettingsKeyHandler if
            // its keys change.
            if (!inItems) {
                RemoteHint(Glyph.UP_DOWN, "sections", Retro.on2, body)
                RemoteHint(Glyph.OK, "open", Retro.on2, body)
            } else {
                // Up and down move between rows here, skipping Info rows.
                RemoteHint(Glyph.UP_DOWN, "move", Retro.on2, body)
                // Two meanings for the one button, so the hint follows the item.
                when (items.getOrNull(itemIndex.intValue)) {
                    is Item.Action, is Item.Link -> RemoteHint(Glyph.OK, "select", Retro.on2, body)
                    else -> RemoteHint(Glyph.LEFT_RIGHT, "change", Retro.on2, body)
                }
            }
        }
        // The weighted Spacer pushes the back hint to the right end of the bar.
        Spacer(Modifier.weight(1f))
        // The label matches BackHandler: in the rows back returns to the rail, and on the rail it
        // is labelled as a return to the guide.
        RemoteHint(Glyph.BACK, if (inItems) "sections" else "back to guide", Retro.on2, body)
        }
    }
}

/**
 * Returns the index of the first option for true and the second for false, for rows that list true
 * first; for example, onOff(true) is 0.
 */
private fun onOff(value: Boolean) = if (value) 0 else 1

/**
 * An index out of range gives null and counts as not interactive, and so does an Info row. open,
 * move and taps all use this to skip such rows.
 */
private fun interactive(items: List<Item>, index: Int): Boolean =
    items.getOrNull(index).let { it != null && it !is Item.Info }

// Enters the item list at its first item that can be focused.
private fun open(items: List<Item>, itemIndex: MutableIntState, zone: MutableState<SettingsZone>) {
    // If the section has no focusable row, this returns early and the page stays on the rail.
    val first = items.indices.firstOrNull { interactive(items, it) } ?: return
    // The index is set before the zone, so the first composition in the row pane already has the
    // right row highlighted.
    itemIndex.intValue = first
    zone.value = SettingsZone.ITEMS
}

// Steps over items that can't be focused; stays put at either end.
private fun move(items: List<Item>, itemIndex: MutableIntState, step: Int) {
    // Starts from the current row; the index is only written back once a focusable row has been
    // found.
    var index = itemIndex.intValue
    // A do-while always takes at least one step before checking.
    do {
        // Example: with rows [Action, Info, Choice], starting at 0 with step +1, index 1 is Info
        // so it steps on to 2, a Choice, and stops.
        index += step
    } while (index in items.indices && !interactive(items, index))
    // From 2 with +1 the index reaches 3, outside the list, so itemIndex stays 2 and no wrap
    // happens.
    if (index in items.indices) itemIndex.intValue = index
}

/**
 * Called by the centre key on release and by taps. Only Choice rows go through onChange; Action
 * and Link rows run their own lambdas.
 */
private fun activate(onChange: (AppSettings) -> Unit, item: Item) {
    // A Choice wraps around: with three options and current 2, (2+1)%3 gives 0.
    when (item) {
        is Item.Action -> item.run()
        is Item.Link -> item.run()
        is Item.Choice -> onChange(item.pick((item.current + 1) % item.choices.size))
        is Item.Info -> Unit
    }
}

/**
 * Draws one row: the name and help on the left, and on the right a part that depends on the row
 * type. Focus shows as an accent border and a faint accent fill.
 */
@Composable
private fun ItemRow(item: Item, focused: Boolean, modifier: Modifier = Modifier) {
    // Info rows get 5dp of vertical padding against 8dp for the others, so the read-only lines sit
    // closer together.
    Row(
        modifier
            .fillMaxWidth()
            .border(
                2.dp,
                if (focused) Retro.accent else Color.Transparent,
                RoundedCornerShape(7.dp),
            )
            .background(
                if (!focused) Color.Transparent
                else Retro.accent.copy(alpha = 0.12f),
                RoundedCornerShape(7.dp),
            )
            .padding(horizontal = 12.dp, vertical = if (item is Item.Info) 5.dp else 8.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the text take the width the right-hand part doesn't need.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            BasicText(item.name, style = sans(14.sp))
            // The help text is drawn in the muted colour, under the name.
            BasicText(item.help, style = sans(body, Retro.muted, false))
        }
        // Info rows draw nothing on the right.
        when (item) {
            is Item.Choice -> {
                // The border and the clip share one shape, so the picked segment's fill is cut to
                // the group's rounded corners at the ends.
                val groupShape = RoundedCornerShape(6.dp)
                Row(
                    Modifier.border(1.5.dp, Retro.muted.copy(alpha = 0.35f), groupShape).clip(groupShape),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // item.current marks the picked option, the same index that left, right and
                    // activate step from.
                    item.choices.forEachIndexed { i, label ->
                        val picked = i == item.current
                        Box(
                            Modifier
                                .background(
                                    when {
                                        // The picked option turns accent only while its row is
                                        // focused.
                                        picked && focused -> Retro.accent
                                        // Otherwise the picked option keeps a faint white fill, so
                                        // the current value still shows on rows that aren't
                                        // focused.
                                        picked -> Color(0x26FFFFFF)
                                        else -> Color.Transparent
                                    },
                                )
                                .padding(horizontal = 10.dp, vertical = 5.dp),
                        ) {
                            BasicText(
                                label,
                                style = sans(body, color = when {
                                    // The text colour follows the same cases as the fill: navy on
                                    // accent, white on the faint fill, muted for the rest.
                                    picked && focused -> Retro.navy
                                    picked -> Retro.white
                                    else -> Retro.muted
                                }),
                            )
                        }
                    }
                }
            }
            is Item.Action -> Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The OK glyph and the action text turn accent together when the row is focused.
                RemoteIcon(Glyph.OK, if (focused) Retro.accent else Retro.muted, 12.dp)
                BasicText(item.action, style = sans(body, color = if (focused) Retro.accent else Retro.muted))
            }
            is Item.Link -> Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Shows the Link's current value, next to a glyph for going forward to it.
                BasicText(item.value, style = sans(body, color = if (focused) Retro.hi else Retro.white))
                RemoteIcon(Glyph.NEXT, if (focused) Retro.hi else Retro.muted, 14.dp)
            }
            is Item.Info -> Unit
        }
    }
}

/**
 * The settings page's keys, lifted out of `SettingsScreen`. Up and down walk the section rail or the
 * section's rows; left and right step a `Choice` row, right runs a `Link` row, and left from a row that
 * can't step goes back to the rail. Back is left to the system.
 */
private class SettingsKeyHandler(
    private val items: List<Item>,
    private val sections: List<Section>,
    private val onChange: (AppSettings) -> Unit,
    private val zoneState: MutableState<SettingsZone>,
    private val itemState: MutableIntState,
    private val sectionState: MutableIntState,
) : (KeyEvent) -> Boolean {

    /** true = handled; back is never handled, so that it keeps its system handling. */
    override fun invoke(ev: KeyEvent): Boolean {
        // Back is passed on untouched, so BackHandler and the system can act on it.
        if (ev.key == Key.Back) return false
        // Key-up events are handled only for select keys; every other key-up returns false.
        if (ev.type == KeyEventType.KeyUp) {
            // isSelect() decides which keys count as select.
            if (!ev.key.isSelect()) return false
            // Centre opens a section's rows from the rail and activates a row in them.
            if (zoneState.value == SettingsZone.SECTIONS) open(items, itemState, zoneState)
            else items.getOrNull(itemState.intValue)?.let { activate(onChange, it) }
            // Select acts on release. Its key-down falls through to the when below, matches no
            // branch and is still reported handled.
            return true
        }
        // Event types other than key-down and key-up are left alone.
        if (ev.type != KeyEventType.KeyDown) return false
        // The branch follows the zone, so the same key does different things on the rail and in
        // the rows.
        when (zoneState.value) {
            // From the rail, right opens the selected section's rows.
            SettingsZone.SECTIONS -> when (ev.key) {
                // Up and down stop at the ends of the rail rather than wrapping.
                Key.DirectionUp -> if (sectionState.intValue > 0) sectionState.intValue--
                Key.DirectionDown -> if (sectionState.intValue < sections.lastIndex) sectionState.intValue++
                Key.DirectionRight -> open(items, itemState, zoneState)
                else -> {}
            }
            // Right on a Link calls run(). run returns Unit, which is not null, so the Elvis
            // branch is skipped, and the Choice cast is only tried when the row isn't a Link.
            SettingsZone.ITEMS -> when (ev.key) {
                // Right runs a link row, or steps a choice row forward.
                Key.DirectionRight -> (items.getOrNull(itemState.intValue) as? Item.Link)?.run()
                    ?: (items.getOrNull(itemState.intValue) as? Item.Choice)?.let { c ->
                        val next = c.current + 1
                        // Unlike activate, right stops at the last option: with three options and
                        // current 2, next is 3 and nothing changes.
                        if (next in c.choices.indices) onChange(c.pick(next))
                    }
                // Left steps a choice row back; where it can't step, it returns to the rail.
                Key.DirectionLeft -> {
                    // The cast is null for Action, Link or Info rows.
                    val c = items.getOrNull(itemState.intValue) as? Item.Choice
                    // With no Choice this gives -1 - 1 = -2, which is never a valid index.
                    val prev = (c?.current ?: -1) - 1
                    // Left from any row that isn't a Choice, or from a Choice's first option,
                    // returns to the rail; from current 1 it picks 0.
                    if (c != null && prev in c.choices.indices) onChange(c.pick(prev))
                    else zoneState.value = SettingsZone.SECTIONS
                }
                // Up and down skip Info rows and stay put at the ends, as move does.
                Key.DirectionUp -> move(items, itemState, -1)
                Key.DirectionDown -> move(items, itemState, +1)
                else -> {}
            }
        }
        // Every key-down that gets here is reported handled, including keys no branch uses, so
        // they are not passed on to other handlers.
        return true
    }
}

/** One row in a settings menu. */
private sealed interface Item {
    /**
     * The row's title, drawn first in ItemRow.
     */
    val name: String
    /**
     * One line of explanation drawn in muted text under the name.
     */
    val help: String

    /** A value picked from [choices]. [pick] maps a chosen index to the new settings. */
    data class Choice(
        override val name: String,
        override val help: String,
        val choices: List<String>,
        val current: Int,
        val pick: (Int) -> AppSettings
    ) : Item

    /** Shows [value] and runs [run] when chosen. */
    data class Link(
        override val name: String,
        override val help: String,
        val value: String,
        val run: () -> Unit
    ) : Item

    /** Fires [run]; [action] describes what it does. */
    data class Action(
        override val name: String,
        override val help: String,
        val action: String,
        val run: () -> Unit
    ) : Item

    /** Read-only status. */
    data class Info(
        override val name: String,
        override val help: String
    ) : Item
}

/** A named group of [items] with a subtitle and an optional footnote. */
private class Section(val name: String, val sub: String, val items: List<Item>, val footnote: String? = null)
