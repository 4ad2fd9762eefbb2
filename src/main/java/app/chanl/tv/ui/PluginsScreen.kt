/*
 * Draws the TV plugins screen, where the remote can turn an account's plugins on or off and change
 * their order. PluginsScreen builds its entries from the account's rows, fetched through
 * freshSession and Backend.myPlugins. When there are no rows it uses the addons loaded on this TV,
 * and in both cases a plugin counts as loaded when its name matches a loaded addon. One cursor
 * index runs over the entries and then the IMPORT and RELOAD rows, while zone records whether
 * focus is on the top tabs, the list or the chosen plugin's actions. This state lives in
 * remembered state objects that choose and the key handler write to directly. save runs one change
 * and then bumps refresh, which makes the effect read the list again, and importPlugins copies the
 * TV's list to the account one plugin at a time.
 */
package app.chanl.tv.ui

import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.chanl.tv.data.Backend
import app.chanl.tv.data.PluginRow
import app.chanl.tv.data.Session
import app.chanl.tv.streams.Addons
import app.chanl.tv.streams.InstalledAddon
import app.chanl.tv.streams.LoadedAddons

import coil3.compose.AsyncImage

import kotlinx.coroutines.launch

@Composable
fun PluginsScreen(
    nowMs: Long,
    session: Session?,
    addons: LoadedAddons?,
    fromAccount: Boolean,
    onImport: (() -> Unit)?,
    importStatus: String?,
    onReload: () -> Unit,
    onTab: (Int) -> Unit,
    freshSession: suspend () -> Session?,
) {
    // save launches its coroutines here, so they are cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    // The account's list, and whether a change is being saved right now.
    var rows by remember { mutableStateOf<List<PluginRow>?>(null) }
    var busy by remember { mutableStateOf(false) }
    // The state object is kept as well as the delegate, so choose and the key handler can write
    // the same status that this screen reads.
    val statusState = remember { mutableStateOf<String?>(null) }
    var status by statusState
    // Bumping this counter changes a key of the LaunchedEffect below, which restarts it and reads
    // the account's list again.
    val refreshState = remember { mutableIntStateOf(0) }
    var refresh by refreshState

    // The account's own list. Read again whenever something changes it.
    LaunchedEffect(session?.deviceId, refresh) {
        // If freshSession gives null or the call throws, rows keeps its old value, so a failed
        // read never blanks the list. With no session nothing is fetched and rows is left as it
        // was.
        if (session != null) rows = runCatching { freshSession()?.let { Backend.myPlugins(it) } }.getOrNull() ?: rows
    }

    // Matching is by name only, so every account row whose manifest name equals a loaded addon's
    // name counts as loaded.
    val loadedNames = addons?.addons?.map { it.name }?.toSet() ?: emptySet()

    // The account's list when there is one, so anything that failed to load still shows.
    val entries = if (session != null && !rows.isNullOrEmpty()) {
        // rows is delegated state, so the null check above cannot smart-cast it, and the !!
        // restates that check.
        rows!!.map { r ->
            Entry(
                id = r.id,
                name = r.manifest.name,
                version = r.manifest.version,
                description = r.manifest.description,
                logo = r.manifest.logo,
                provides = r.manifest.provides,
                types = r.manifest.types,
                enabled = r.enabled,
                loaded = r.manifest.name in loadedNames,
            )
        }
    } else {
        // The fallback marks each loaded addon as on and working, with a null id. That keeps
        // canEdit false, so no actions are offered. It is empty when addons is null.
        addons?.addons?.map { a ->
            Entry(
                id = null,
                name = a.name,
                version = a.manifest.version,
                description = a.manifest.description,
                logo = a.manifest.logo,
                provides = a.provides,
                types = a.manifest.types,
                enabled = true,
                loaded = true,
            )
        } ?: emptyList()
    }

    // Editing needs a session, a list that came from the account, and at least one entry with an
    // id. Fallback entries never have one.
    val canEdit = session != null && fromAccount && entries.any { it.id != null }
    // IMPORT appears only when an import callback is given, and RELOAD is always the last row.
    val tabs = buildList { if (onImport != null) add("IMPORT"); add("RELOAD") }
    // Counts cursor positions: with 3 entries plus IMPORT and RELOAD, cycle is 5, so positions 0
    // to 2 are plugins, 3 is IMPORT and 4 is RELOAD.
    val cycle = entries.size + tabs.size
    // Where the zapper sits.
    val zoneState = remember { mutableStateOf(PluginsZone.TABS) }
    // TABS, LIST or ACTIONS; it drives highlighting, Back handling and the hints at the bottom.
    var zone by zoneState
    val pickState = remember { mutableIntStateOf(0) }
    // One index over entries and then tab rows, shared with taps, choose and the key handler.
    var selected by pickState
    val actionState = remember { mutableIntStateOf(0) }
    // Index into actions while zone is ACTIONS.
    var actionSel by actionState
    // Clamps the cursor when the list shrinks, e.g. cycle going from 5 to 4 with the cursor on 4
    // moves it to 3. A cycle of 0 gives 0.
    if (selected >= cycle) selected = (cycle - 1).coerceAtLeast(0)
    // Null when the cursor is on a tab row or the list is empty, which clears actions and shows
    // the dashboard hint in the side panel.
    val entry = entries.getOrNull(selected)

    // Runs one change against the account; on success the list is read again and the cursor moves
    // by [step] with the plugin it was on.
    fun save(change: suspend (Session) -> Unit, done: String, step: Int = 0) {
        // A second change while one is pending is dropped, not queued.
        if (busy) return
        busy = true
        status = "Saving…"
        scope.launch {
            // A missing session throws inside runCatching, so it is reported as a failed save like
            // any other exception.
            val ok = runCatching { change(freshSession() ?: error("Not linked")) }.isSuccess
            status = if (ok) done else "Couldn't save. Check the connection and try again."
            busy = false
            if (ok) {
                // step keeps the cursor on the moved plugin: a plugin at index 2 moved up gives
                // step -1, so the cursor goes to 1, where it sits after the re-read. Only a
                // successful save moves the cursor, re-reads the list or calls onReload.
                selected += step
                refresh += 1
                onReload()
            }
        }
    }

    // What can be done to the chosen plugin; only with the account's own list.
    val actions: List<Pair<String, () -> Unit>> = if (entry?.id == null || !canEdit) emptyList() else buildList {
        // The label and the message both use enabled as it was when this list was built, so they
        // name the opposite state.
        add((if (entry.enabled) "Turn off" else "Turn on") to {
            save(PluginEnableAction(entry), if (entry.enabled) "${entry.name} is off." else "${entry.name} is on.")
        })
        // ids keeps display order. pos is the chosen plugin's place among entries that have ids,
        // and it is passed with ids to the move action.
        val ids = entries.mapNotNull { it.id }
        val pos = ids.indexOf(entry.id)
        // The cursor moves with a saved move, so it stays on the same plugin once the list is read
        // again.
        if (pos > 0) add("Move up" to { save(MovePluginUpAction(ids, pos), "${entry.name} moved up.", -1) })
        // The first plugin gets no Move up and the last no Move down. A single plugin only gets
        // the on/off toggle.
        if (pos < ids.lastIndex) add("Move down" to { save(MovePluginDownAction(ids, pos), "${entry.name} moved down.", 1) })
    }
    // Resets to the first action when the list shrank, e.g. after a plugin reaches the top and
    // loses Move up.
    if (actionSel > actions.lastIndex) actionSel = 0

    // Gives choose a non-null callback. Without onImport there is no IMPORT row, so it is never
    // reached.
    val importTab: () -> Unit = { onImport?.invoke() }
    // Forwards to the top-level choose with this screen's state objects, the same ones handed to
    // the key handler.
    fun choose() = choose(tabs, entries, importTab, onReload, actions, pickState, statusState, refreshState, actionState, zoneState)

    // Back is taken only away from the tabs: ACTIONS goes to LIST and LIST goes to TABS. On TABS
    // the handler is off, so Back passes to outer handlers.
    BackHandler(zone != PluginsZone.TABS) { zone = if (zone == PluginsZone.ACTIONS) PluginsZone.LIST else PluginsZone.TABS }

    val requester = remember { FocusRequester() }
    // Focus is asked for once, so remote keys reach this column, and any failure from requestFocus
    // is ignored.
    LaunchedEffect(Unit) { runCatching { requester.requestFocus() } }

    // The key handler gets the same state objects as taps and choose, so remote keys and taps move
    // one shared cursor.
    Column(
        Modifier
            .fillMaxSize()
            .background(Retro.background)
            .focusRequester(requester)
            // Remote keys: the tabs, then the list, then the chosen plugin's actions.
            .onPreviewKeyEvent(PluginsKeyHandler(cycle, actions, onTab, entries, zoneState, tabs, importTab, onReload, pickState, statusState, refreshState, actionState))
            .focusable()
            .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The top bar's hint text is given only while focus is on the tabs.
        ChanlTopBar(
            2,
            nowMs,
            zone == PluginsZone.TABS,
            if (zone == PluginsZone.TABS) "tabs · ▼ plugins" else null,
        )

        Row(
            Modifier.weight(1f).fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The list: header, plugins, load failures, then the import and reload rows.
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .background(Retro.panel)
                    .padding(horizontal = 14.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Row(
                    Modifier.padding(bottom = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    BasicText("Plugins", style = headline(24.sp, Retro.hi))
                    BasicText("Highest priority first", modifier = Modifier.padding(bottom = 3.dp), style = sans(body, Retro.muted, false))
                    Spacer(Modifier.weight(1f))
                    // The source line checks fromAccount first, so a linked TV whose account has
                    // no plugins reads as using the dev list.
                    BasicText(
                        when {
                            fromAccount -> "From your account"
                            session != null -> "Your account has none yet: using this TV's dev list"
                            else -> "Not linked: using this TV's dev list"
                        },
                        modifier = Modifier.padding(bottom = 3.dp),
                        style = sans(small, Retro.muted, false),
                    )
                }
                // Loading shows only until addons arrive. After that an empty list shows the
                // dashboard hint instead.
                if (addons == null && entries.isEmpty()) {
                    BasicText("Loading your plugins…", style = sans(body, Retro.muted, false))
                } else if (entries.isEmpty()) {
                    BasicText("No plugins yet. Add them on the web dashboard.", style = sans(body, Retro.muted, false))
                }
                entries.forEachIndexed { i, e ->
                    val sel = i == selected
                    // The cursor row gets its full highlight only when focus has left the tabs.
                    val foc = sel && zone != PluginsZone.TABS
                    // Tapping the row already chosen in LIST acts like OK. Any other tap just
                    // moves the cursor there and enters LIST.
                    PluginLine(i, e, sel, foc, Modifier.onTap {
                        if (selected == i && zone == PluginsZone.LIST) choose()
                        else { selected = i; zone = PluginsZone.LIST }
                    })
                }

                // Ones that did not load on this TV.
                addons?.failures?.takeIf { it.isNotEmpty() && !fromAccount }?.forEach { msg ->
                    BasicText("Didn't load: $msg", style = mono(small, Retro.liveOutline, false), overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
                // Pushes the import and reload rows to the bottom of the panel.
                Spacer(Modifier.weight(1f))
                // The import and reload rows under the list.
                tabs.forEachIndexed { ti, tab ->
                    val ai = entries.size + ti
                    // Tab rows sit right after the plugins in the cursor order, e.g. with 3
                    // entries RELOAD is position 4 when IMPORT is shown.
                    val sel = ai == selected && zone == PluginsZone.LIST
                    // One tap both selects the row and runs it.
                    Row(
                        Modifier.fillMaxWidth()
                            .onTap { selected = ai; zone = PluginsZone.LIST; choose() }
                            .border(2.dp, if (sel) Retro.accent else Color.Transparent)
                            .background(if (sel) Retro.accent.copy(alpha = 0.08f) else Color.Transparent)
                            .padding(horizontal = 8.dp, vertical = 5.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RemoteIcon(Glyph.OK, if (sel) Retro.accent else Retro.muted, 12.dp)
                        BasicText(if (tab == "IMPORT") "Import these to my account" else "Reload plugins", style = sans(body, if (sel) Retro.hi else Retro.white))
                        BasicText(
                            if (tab == "IMPORT") importStatus ?: "Copies this TV's dev list, in order, to your account."
                            else "Reads the list again and reconnects to every plugin.",
                            style = sans(small, Retro.muted, false), overflow = TextOverflow.Ellipsis, maxLines = 1,
                        )
                    }
                }
            }

            // The chosen plugin: what it does, and what can be done to it.
            Column(Modifier.width(300.dp).fillMaxHeight().background(Retro.panel).padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Reached when the cursor is on a tab row or there are no plugins.
                if (entry == null) {
                    BasicText("Add, remove and set up plugins on the web dashboard, under Plugins.", style = sans(body, Retro.muted, false))
                } else {
                    // Initials under the logo, so they show while it loads or when there is none.
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Both sit in one Box, so the logo is drawn over the initials and covers
                        // them once it loads.
                        Box(Modifier.size(40.dp).background(Retro.muted), contentAlignment = Alignment.Center) {
                            BasicText(initials(entry.name), style = mono(13.sp, Retro.navy))
                            entry.logo?.let { AsyncImage(model = it, contentDescription = null, modifier = Modifier.size(40.dp), contentScale = ContentScale.Crop) }
                        }
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            BasicText(entry.name, style = sans(14.sp), overflow = TextOverflow.Ellipsis, maxLines = 2)
                            // The position is the cursor index plus one, e.g. the third plugin
                            // reads "#3 in order". The version part is left out when it is null.
                            BasicText(listOfNotNull(entry.version?.let { "v$it" }, "#${selected + 1} in order").joinToString(" · "), style = mono(small, Retro.muted, false))
                        }
                    }
                    // The line uses the normal colour only when the plugin is both on and loaded.
                    BasicText(
                        statusLine(entry),
                        style = sans(small, if (entry.enabled && entry.loaded) Retro.hi else Retro.behind),
                    )
                    entry.description?.takeIf { it.isNotBlank() }?.let { d ->
                        BasicText(d, style = sans(small, Retro.muted, false), overflow = TextOverflow.Ellipsis, maxLines = 5)
                    }
                    if (entry.provides.isNotEmpty())
                        BasicText("Provides: ${entry.provides.joinToString { labelFor(it) }}", style = sans(small))
                    if (entry.types.isNotEmpty())
                        BasicText("For: ${entry.types.joinToString()}", style = sans(small))
                    Spacer(Modifier.weight(1f))
                    // With no actions, the linking hint shows only when not linked or not using
                    // the account list. Otherwise nothing shows here.
                    if (actions.isNotEmpty()) {
                        actions.forEachIndexed { i, a ->
                            val sel = zone == PluginsZone.ACTIONS && i == actionSel
                            Row(
                                Modifier.fillMaxWidth()
                                    .border(1.5.dp, if (sel) Retro.accent else Retro.muted.copy(alpha = 0.55f))
                                    .background(if (sel) Retro.accent else Color.Transparent)
                                    .padding(horizontal = 10.dp, vertical = 6.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                BasicText(a.first, style = sans(body, if (sel) Retro.navy else Retro.white))
                            }
                        }
                    } else if (session == null || !fromAccount) {
                        BasicText(
                            "Link this TV to an account to turn plugins on or off and change their order.",
                            style = sans(small, Retro.muted, false),
                        )
                    }
                }
                // The last save or reload message stays until another replaces it.
                status?.let { BasicText(it, style = sans(small, Retro.hi)) }
            }
        }

        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                // In LIST the OK hint reads "select" on a tab row and "options" on a plugin that
                // has actions. It is hidden on a plugin with none.
                when (zone) {
                    PluginsZone.TABS -> { RemoteHint(Glyph.LEFT_RIGHT, "tabs", Retro.on2, body); RemoteHint(Glyph.DOWN, "plugins", Retro.on2, body) }
                    PluginsZone.LIST -> { RemoteHint(Glyph.UP_DOWN, "plugins", Retro.on2, body); if (actions.isNotEmpty() || selected >= entries.size) RemoteHint(Glyph.OK, if (selected >= entries.size) "select" else "options", Retro.on2, body) }
                    PluginsZone.ACTIONS -> { RemoteHint(Glyph.UP_DOWN, "move", Retro.on2, body); RemoteHint(Glyph.OK, "select", Retro.on2, body) }
                }
            }
            Spacer(Modifier.weight(1f))
            BasicText("Add or remove plugins on the web dashboard  ", style = sans(small, Retro.on2, false))
            // The Back label mirrors BackHandler: guide from TABS, list from ACTIONS, tabs from
            // LIST.
            RemoteHint(Glyph.BACK, if (zone == PluginsZone.TABS) "back to guide" else if (zone == PluginsZone.ACTIONS) "list" else "tabs", Retro.on2, body)
        }
    }
}

/** Copies this TV's plugins, in order, to the account; gives the line shown as importStatus. */
suspend fun importPlugins(session: Session, addons: List<InstalledAddon>): String {
    // Plugins are added one at a time, in list order.
    for (a in addons) {
        val failed = runCatching {
            // The manifest is fetched from the plugin's base plus /manifest.json and sent with its
            // manifest URL.
            Backend.addPlugin(session, a.manifestUrl, Addons.get("${a.base}/manifest.json", 12_000))
        }.exceptionOrNull()
        // The first failure stops the import. Plugins before it stay added, and the rest are not
        // tried.
        if (failed != null) return "Couldn't import ${a.name}: ${failed.message}. Try again."
    }
    // Counts every plugin given, so an empty list reports "Imported 0".
    return "Imported ${addons.size} to your account."
}

// OK on the list: a tab row runs its tab, a plugin opens its actions.
internal fun choose(
    extras: List<String>,
    entries: List<Entry>,
    onImport: () -> Unit,
    onReload: () -> Unit,
    actions: List<Pair<String, () -> Unit>>,
    pickState: MutableIntState,
    statusState: MutableState<String?>,
    refreshState: MutableIntState,
    actionState: MutableIntState,
    zoneState: MutableState<PluginsZone>,
) {
    // Subtracting entries.size turns the cursor into a tab index. With 3 entries, IMPORT and
    // RELOAD, cursor 4 picks RELOAD, while cursor 1 gives -2, which getOrNull maps to null, so the
    // plugin branch runs.
    when (extras.getOrNull(pickState.intValue - entries.size)) {
        "IMPORT" -> onImport()
        "RELOAD" -> { statusState.value = "Reloading plugins…"; refreshState.intValue += 1; onReload() }
        else -> if (actions.isNotEmpty()) { actionState.intValue = 0; zoneState.value = PluginsZone.ACTIONS }
    }
}

// An enabled plugin that did not load: its server didn't answer this TV.
private fun statusLine(e: Entry): String = when {
    // Off is checked first, so a plugin that is off reads as off even if it loaded.
    !e.enabled -> "Off. Skipped when finding streams and episode info."
    e.loaded -> "On and working on this TV."
    else -> "On, but its server didn't answer this TV. Reload plugins tries again."
}

/**
 * Maps known resource names to readable labels and passes any other name through unchanged.
 */
private fun labelFor(resource: String): String = when (resource) {
    "stream" -> "streams"
    "meta" -> "episode info"
    "subtitles" -> "subtitles"
    "catalog" -> "catalogs"
    else -> resource
}

/**
 * Splits on runs of anything but ASCII letters and digits and joins the first letter of the first
 * two parts, e.g. "open subs-tv" gives "OS". A name with no such characters gives "?".
 */
private fun initials(name: String): String =
    name.split(Regex("[^A-Za-z0-9]+")).filter { it.isNotEmpty() }.take(2)
        .joinToString("") { it.take(1) }.uppercase().ifEmpty { "?" }

/**
 * picked gives a faint tint. lit adds the accent border and tint, and it wins when both are set.
 */
@Composable
private fun PluginLine(i: Int, e: Entry, picked: Boolean, lit: Boolean, modifier: Modifier = Modifier) {
    Row(
        modifier.fillMaxWidth()
            .border(2.dp, if (lit) Retro.accent else Color.Transparent)
            .background(if (lit) Retro.accent.copy(alpha = 0.08f) else if (picked) Color(0x0DFFFFFF) else Color.Transparent)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        // Priority as a numbered badge.
        Box(Modifier.size(24.dp).background(if (e.enabled) Retro.accent else Retro.muted.copy(alpha = 0.35f)), contentAlignment = Alignment.Center) {
            // The badge is the row index plus one, matching the priority order shown in the
            // header.
            BasicText("${i + 1}", style = num(17.sp, Retro.navy))
        }
        BasicText(e.name, modifier = Modifier.weight(1f), style = sans(13.sp, if (e.enabled) Retro.white else Retro.muted), overflow = TextOverflow.Ellipsis, maxLines = 1)
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            e.provides.forEach { BasicText(labelFor(it), modifier = Modifier.border(1.dp, Retro.muted.copy(alpha = 0.4f)).padding(horizontal = 5.dp, vertical = 1.dp), style = mono(small, Retro.muted, false)) }
        }
        // A fixed width keeps the status dots in a column across rows.
        Row(Modifier.width(78.dp), horizontalArrangement = Arrangement.spacedBy(5.dp, Alignment.End), verticalAlignment = Alignment.CenterVertically) {
            // Off is checked before loaded, so a plugin that is off never shows "no answer".
            val (dot, label) = when {
                !e.enabled -> Retro.muted.copy(alpha = 0.35f) to "off"
                !e.loaded -> Retro.live to "no answer"
                else -> Retro.accent to "on"
            }
            Box(Modifier.size(7.dp).background(dot, CircleShape))
            BasicText(label, style = mono(small, Retro.muted, false), maxLines = 1)
        }
    }
}
