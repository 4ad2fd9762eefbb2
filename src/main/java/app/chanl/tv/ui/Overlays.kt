/*
 * Two full-screen overlays for a TV app: an options panel for the current channel and a scrollable
 * list of its upcoming schedule. Each one dims the screen with a translucent Box and draws a Panel
 * inside it: a rounded, shadowed card with a header row, the caller's content and a footer row.
 * The options rows are MenuItems, which fire their action only when a select key is released after
 * being pressed while that row had focus. Each overlay registers a BackHandler that calls onClose.
 * On first composition it asks a FocusRequester for focus, so remote navigation starts on the top
 * row.
 */
package app.chanl.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chanl.tv.BuildConfig
import app.chanl.tv.data.GuideChannel
import app.chanl.tv.data.airingAt
import app.chanl.tv.data.programAt

/**
 * A focusable menu row with an icon, a title and an optional subtitle. Colours flip to navy on the
 * accent background while it has focus.
 */
@Composable
private fun MenuItem(
    glyph: Glyph,
    title: String,
    subtitle: String?,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    var focus by remember { mutableStateOf(false) }
    var pressed by remember { mutableStateOf(false) }
    val fg = if (focus) Retro.navy else Retro.white
    Row(
        modifier
            .fillMaxWidth()
            .onFocusChanged {
                focus = it.isFocused
                // Losing focus disarms the row, so a key-up delivered after focus has moved never
                // triggers this row's onClick.
                if (!it.isFocused) {
                    pressed = false
                }
            }
            .onKeyEvent { event ->
                if (!event.key.isSelect()) return@onKeyEvent false
                when (event.type) {
                    KeyEventType.KeyDown -> {
                        // Only the first KeyDown arms the row. If a key was already held when
                        // focus arrived, only repeats reach this row and pressed stays false, so
                        // releasing that key does not click. Repeats are still consumed by
                        // returning true.
                        if (event.nativeKeyEvent.repeatCount == 0) {
                            pressed = true
                        }
                        true
                    }
                    KeyEventType.KeyUp -> {
                        // The action runs on release rather than on press, and only for a press
                        // that began on this row.
                        if (pressed) onClick()
                        pressed = false
                        true
                    }
                    else -> false
                }
            }
            .focusable()
            .background(if (focus) Retro.accent else Color.Transparent, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RemoteIcon(glyph, fg, 15.dp)
        Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
            BasicText(title, style = mono(12.sp, fg))
            if (subtitle != null) {
                BasicText(subtitle, style = mono(small, if (focus) Retro.navy else Retro.muted, false))
            }
        }
    }
}

/**
 * Card frame shared by both overlays: a header row with the title and tag, the caller's content,
 * and a footer row below it.
 */
@Composable
private fun Panel(
    title: String,
    tag: String,
    modifier: Modifier,
    content: @Composable () -> Unit,
    footer: @Composable () -> Unit,
) {
    // clip comes after shadow and background, so the content is cut to the 22dp corners while the
    // shadow still draws outside them.
    Column(
        modifier
            .shadow(24.dp, RoundedCornerShape(22.dp))
            .background(Retro.panel, RoundedCornerShape(22.dp))
            .clip(RoundedCornerShape(22.dp)),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .background(Color(0x14FFFFFF))
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the title take the remaining width and end in an ellipsis, which
            // keeps the tag on the right fully visible.
            BasicText(title, style = mono(12.sp, Retro.hi), modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            BasicText(tag, style = mono(small, Retro.muted))
        }
        content()
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            footer()
        }
    }
}

/** Options panel for the current channel. */
@Composable
fun OptionsMenu(
    channel: GuideChannel,
    nowMs: Long,
    isFavorite: Boolean,
    onStartOver: () -> Unit,
    onWatchLive: () -> Unit,
    onToggleFavorite: () -> Unit,
    onSchedule: () -> Unit,
    onClose: () -> Unit,
    onSettings: (() -> Unit)? = null,
    skinName: String? = null,
    onSkin: (() -> Unit)? = null,
) {
    BackHandler(onBack = onClose)
    val first = remember { FocusRequester() }
    // runCatching absorbs the failure if the requester has not been attached to any row when focus
    // is requested.
    LaunchedEffect(Unit) { runCatching { first.requestFocus() } }
    var showQr by remember { mutableStateOf(false) }

    // "Watch from the start" is offered only while a program is on; live shows how far into it we are.
    val entry = channel.programAt(nowMs)?.entry
    // The channel counts as showing a program if either lookup finds an entry of kind "program".
    // Elapsed time and the subtitle still come only from programAt.
    val isProgram = channel.airingAt(nowMs)?.entry?.kind == "program" ||
        entry?.kind == "program"
    // Null when programAt finds nothing, which hides the "Join … min in" subtitle.
    val elapsed = entry?.let { minutes(nowMs - it.startMs) }

    Box(
        Modifier.fillMaxSize().background(Retro.ink.copy(alpha = 0.55f)),
        contentAlignment = Alignment.TopStart,
    ) {
        // The panel sits 60dp in from the right edge at a fixed width of 360dp.
        Panel(title = "${channel.number} ${channel.name}", tag = "Options", modifier = Modifier.align(Alignment.CenterEnd).padding(end = 60.dp).width(360.dp), content = {
            Column {
                if (isProgram) {
                    // The subtitle joins heading and episode code with " · " and skips nulls, so
                    // heading "Pilot" with code "S1E1" gives "Pilot · S1E1".
                    MenuItem(Glyph.RESTART, "Watch from the start", listOfNotNull(entry?.heading, entry?.episodeCode).joinToString(" · "), Modifier.focusRequester(first), onStartOver)
                }
                // The initial focus goes to this row only when the start-over row is absent.
                // Exactly one row ever holds first.
                MenuItem(Glyph.LIVE, "Watch live", if (elapsed != null) "Join $elapsed min in, like real TV" else null, if (!isProgram) Modifier.focusRequester(first) else Modifier, onWatchLive)
                MenuItem(Glyph.STAR, if (isFavorite) "Remove from favorites" else "Add channel to favorites", if (isFavorite) "Takes it off the Favorites tab" else "Shows up on the Favorites tab", onClick = onToggleFavorite)
                // The channel name is lowercased and then its first character is uppercased, so
                // "NEWS ONE" becomes "News one".
                MenuItem(Glyph.SCHEDULE, "Full schedule", "What's on ${channel.name.lowercase().replaceFirstChar { c -> c.uppercase() }} next", onClick = onSchedule)
                // The Skin and Settings rows appear only when their callbacks are supplied. A null
                // skinName leaves Skin without a subtitle.
                if (onSkin != null) MenuItem(Glyph.LEFT_RIGHT, "Skin", skinName, onClick = onSkin)
                if (onSettings != null) MenuItem(Glyph.INFO, "Settings", "Skin, playback, streams, plugins, account", onClick = onSettings)
                // Each click toggles the hint text below this row instead of leaving the menu.
                MenuItem(Glyph.QR, "Edit channel on the web", "Channels are built on the web dashboard", onClick = { showQr = !showQr })
                if (showQr) {
                    BasicText(
                        "Open ${BuildConfig.WEB_URL} on your phone or computer. A scannable code arrives with the web dashboard.",
                        style = mono(small, Retro.muted, false),
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    )
                }
            }
        }, footer = {})
    }
}

/** Scrollable schedule of what's coming up, filler left out. */
@Composable
fun ScheduleOverlay(
    channel: GuideChannel,
    nowMs: Long,
    onClose: () -> Unit,
) {
    BackHandler(onBack = onClose)
    val first = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { first.requestFocus() } }
    // The list starts at the index of the program programAt reports, or at the first entry when
    // there is none. Filler is then dropped and at most 30 entries are kept. With the current
    // program at index 5, entries 5 onward are filtered, and the first 30 non-filler entries are
    // shown.
    val airing = channel.programAt(nowMs)
    val startIdx = airing?.index ?: 0
    val coming = channel.entries.drop(startIdx).filter { it.kind != "filler" }.take(30)

    Box(
        Modifier.fillMaxSize().background(Retro.ink.copy(alpha = 0.55f)),
        contentAlignment = Alignment.Center,
    ) {
        // A fixed 620×420 card. The 340dp list leaves room for the header row and the empty
        // footer.
        Panel(title = "${channel.number} ${channel.name}", tag = "Schedule", modifier = Modifier.width(620.dp).height(420.dp), content = {
            LazyColumn(Modifier.fillMaxWidth().height(340.dp)) {
                // Only the first row carries the focus requester. With an empty list nothing is
                // attached, and the runCatching in the LaunchedEffect absorbs the failed request.
                itemsIndexed(coming) { i, r ->
                    var focused by remember { mutableStateOf(false) }
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .then(if (i == 0) Modifier.focusRequester(first) else Modifier)
                            .onFocusChanged { focused = it.isFocused }
                            .focusable()
                            .background(if (focused) Retro.accent else Color.Transparent, RoundedCornerShape(12.dp))
                            .padding(horizontal = 12.dp, vertical = 7.dp),
                    ) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                            BasicText(r.heading, maxLines = 1, overflow = TextOverflow.Ellipsis, style = mono(12.sp, if (focused) Retro.navy else Retro.hi))
                            // The episode code line is drawn only when the entry has one.
                            r.episodeCode?.let { code ->
                                BasicText(code, maxLines = 1, overflow = TextOverflow.Ellipsis, style = mono(small, if (focused) Retro.navy else Retro.muted))
                            }
                        }
                    }
                }
            }
        }, footer = {})
    }
}
