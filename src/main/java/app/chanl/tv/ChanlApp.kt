/*
 * Composes the whole app inside PhoneFrame and holds its shared state: settings from Prefs, the
 * linked session, the guide's channel list, the plugin set with the resolver built over it, and
 * which tab, channel, menu or overlay is open. The guide, refusal and plugin effects are keyed on
 * the session's deviceId, so linking or unlinking restarts them, and counters such as guideLoad
 * and pluginsLoad restart them on request. The body picks one main screen in priority order
 * (pairing, watching, plugins tab, settings tab, else the guide), then draws the options menu,
 * schedule, skin browser and update gate over it.
 */
package app.chanl.tv

import android.app.Activity
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import app.chanl.tv.data.AppSettings
import app.chanl.tv.data.Backend
import app.chanl.tv.data.GuideCache
import app.chanl.tv.data.GuideChannel
import app.chanl.tv.data.Prefs
import app.chanl.tv.data.PrefsLookStore
import app.chanl.tv.data.Session
import app.chanl.tv.data.SessionStore
import app.chanl.tv.data.ToonamiAftermath
import app.chanl.tv.streams.Addons
import app.chanl.tv.streams.KeepChannelsReady
import app.chanl.tv.streams.KeepNeighboursReady
import app.chanl.tv.streams.Media
import app.chanl.tv.streams.Picks
import app.chanl.tv.streams.StreamResolver
import app.chanl.tv.streams.YouTube
import app.chanl.tv.ui.AppVideo
import app.chanl.tv.ui.DualScreen
import app.chanl.tv.ui.GuideScreen
import app.chanl.tv.ui.Looks
import app.chanl.tv.ui.OptionsMenu
import app.chanl.tv.ui.PairScreen
import app.chanl.tv.ui.PhoneFrame
import app.chanl.tv.ui.PluginsScreen
import app.chanl.tv.ui.Retro
import app.chanl.tv.ui.ScheduleOverlay
import app.chanl.tv.ui.SecondScreen
import app.chanl.tv.ui.SettingsScreen
import app.chanl.tv.ui.SharedPlayback
import app.chanl.tv.ui.SkinBrowser
import app.chanl.tv.ui.Watch
import app.chanl.tv.ui.importPlugins
import app.chanl.tv.ui.rememberChanlPlayer
import app.chanl.tv.ui.rememberSecondDisplay
import app.chanl.tv.ui.screenEdges
import app.chanl.tv.ui.skinLabel
import app.chanl.tv.ui.use24HourClock
import app.chanl.tv.update.UpdateGate
import app.chanl.tv.update.Updater
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The app: the account (or this TV's) guide and plugins, the tabs of the side panel (Live,
 * Favorites, Plugins, Settings), watching a channel, the options menu, the skin browser,
 * pairing and the update prompt, all inside [PhoneFrame].
 */
@Composable
fun App() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = remember { Prefs(context) }
    // Read from Prefs once. Later changes arrive through onChange, which also saves, or through
    // the skin browser, whose preview sets this without saving.
    var settings by remember { mutableStateOf(prefs.settings()) }
    // Settings applied where the ui reads them
    Retro.palette = Looks.palette(settings.look)
    // These writes run on every recomposition, so each new settings value, a skin preview
    // included, reaches the globals on the recomposition that follows it.
    use24HourClock = settings.clock24h
    screenEdges = settings.screenEdges

    // The account: the session kept across starts, refreshed when due
    val sessions = remember { SessionStore(context) }
    // Seeded from disk. Null means unlinked, and its deviceId keys the guide, refusal and plugin
    // effects below.
    val session = remember { mutableStateOf<Session?>(sessions.load()) }
    // Live feed id to (fetch time in ms, URL). Cleared on unlink so a later account never reuses
    // these links.
    val liveLinks = remember { mutableMapOf<String, Pair<Long, String>>() }
    // Remembered once with no keys. The map, store and state holder passed in stay the same
    // objects for the whole composition.
    val liveUrl = remember { liveUrlResolver(liveLinks, sessions, session) }
    val fresh = remember { freshSessionProvider(sessions, session) }
    var pairing by remember { mutableStateOf(false) }

    // The guide: the account's, split and detailed, cached and downloaded again every 15
    // minutes; without an account the cache, else the sample guide
    var channels by remember { mutableStateOf<List<GuideChannel>>(emptyList()) }
    // Bumped by reload and unlink. Either bump cancels the running loop and starts a fresh pass at
    // once.
    var guideLoad by remember { mutableIntStateOf(0) }
    LaunchedEffect(session.value?.deviceId, guideLoad) {
        while (true) {
            // Null when there is no session, when fresh() yields none, or when the download
            // throws.
            val got = fresh()?.let { runCatching { Backend.myGuide(it) }.getOrNull() }
            if (got != null) {
                // The split list is shown first. Enrichment then replaces it, and a failure at
                // either step keeps the previous step's list.
                val split = runCatching { ToonamiAftermath.fill(got, liveUrl) }.getOrDefault(got)
                channels = split
                channels = runCatching { ToonamiAftermath.enrich(split) }.getOrDefault(split)
                GuideCache.save(context, channels)
            } else if (channels.isEmpty() || session.value == null) {
                channels = GuideCache.load(context) ?: loadGuideSample(context).channels
            }
            // Without a session this is a single pass. fresh() may also clear the session during
            // the pass, which ends the loop here.
            if (session.value == null) break
            delay(15 * 60_000L)
        }
    }
    // Ticks once a second and is the clock every screen below is given.
    var nowMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(Unit) { while (true) { delay(1_000); nowMs = System.currentTimeMillis() } }

    // YouTube refusals: seeded from the account, each new one reported, each cleared one forgotten
    LaunchedEffect(session.value?.deviceId) {
        // Only adds ids to the shared set. Ids leave it in YouTube.lookup once a video plays
        // again.
        fresh()?.let { s -> runCatching { Backend.refusedVideos(s) }.getOrNull()?.let { YouTube.refused.addAll(it) } }
    }
    // Both callbacks are reassigned on each recomposition and launch in this composition's scope,
    // handing the shared set, id and reason to the report helper.
    YouTube.onRefused = { id, why -> scope.launch { reportRefusalOnFreshSession(YouTube.refused, id, sessions, session, why) } }
    YouTube.onCleared = { id -> scope.launch { clearRefusedOnFreshSession(sessions, session, id) } }

    // Stream addons: the account's list, else this TV's; one resolver over them
    var plugins by remember { mutableStateOf<PluginSet?>(null) }
    var pluginsLoad by remember { mutableIntStateOf(0) }
    var importStatus by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(session.value?.deviceId, pluginsLoad) {
        // Empty when unlinked, when the call fails, or when the account has no plugins. All three
        // fall back to the build's list below.
        val urls = fresh()?.let { s -> runCatching { Backend.myPluginUrls(s) }.getOrNull() }.orEmpty()
        // fromAccount is true only for a non-empty account list. DEV_ADDONS is split on commas,
        // trimmed and stripped of blanks, so "a, ,b" loads [a, b].
        plugins = if (urls.isNotEmpty()) PluginSet(Addons.load(urls), true)
        else PluginSet(Addons.load(BuildConfig.DEV_ADDONS.split(',').map { it.trim() }.filter { it.isNotEmpty() }), false)
    }
    // Stream picks and the title-match choice, kept in Prefs
    remember {
        // Runs once. Stream picks and the title-match choice live in SharedPlayback and are
        // written back to Prefs through these hooks.
        SharedPlayback.picks = Picks(prefs.picks()) { prefs.savePicks(it) }
        SharedPlayback.titleMatch = prefs.titleMatch()
        SharedPlayback.saveTitleMatch = prefs::saveTitleMatch
    }
    // Recomputed on each recomposition. The resolver below is rebuilt only when plugins or this
    // value changes.
    val streamPrefs = settings.streamPrefs()
    // Null until the first plugin load finishes. Watch then uses its own empty resolver.
    val resolver = remember(plugins, streamPrefs) {
        plugins?.let { StreamResolver(it.loaded.addons, streamPrefs, picks = SharedPlayback.picks) }
    }
    // Restarted for each new resolver, so failures are collected against the current one.
    LaunchedEffect(resolver) { Media.online.collect(ResolverFailureCollector(resolver)) }
    KeepChannelsReady(channels, resolver)

    LaunchedEffect(Unit) { Updater.checkAtStart(context) }

    // 0 Live, 1 Favorites, 2 Plugins, 3 Settings. Plugins clamps its own steps to 0..3.
    val tab = remember { mutableIntStateOf(0) }
    var selected by remember { mutableIntStateOf(-1) }
    KeepNeighboursReady(channels, selected, resolver)
    // Channel number on screen full size. Non-null shows Watch and makes AppVideo fill the screen.
    var watching by remember { mutableStateOf<Int?>(null) }
    var fromStart by remember { mutableStateOf(false) }
    // Channel numbers for the options menu and the schedule. A number that matches no channel
    // draws nothing.
    var menuFor by remember { mutableStateOf<Int?>(null) }
    var scheduleFor by remember { mutableStateOf<Int?>(null) }
    var favorites by remember { mutableStateOf(prefs.favorites()) }
    val lookStore = remember { PrefsLookStore(context) }
    var looks by remember { mutableStateOf(lookStore.all()) }
    // The settings in force when the browser opened. Non-null opens the browser, hides the
    // settings screen, and gives Cancel something to restore.
    var skinsFrom by remember { mutableStateOf<AppSettings?>(null) }
    // True when the browser closed while on the Settings tab, so SettingsScreen reopens at its
    // skin entry.
    var backFromSkins by remember { mutableStateOf(false) }
    val player = rememberChanlPlayer()
    val onTab = TabSwitcher(tab)
    val display = rememberSecondDisplay()
    // Split only for Live or Favorites, with the setting on, a second display present and nothing
    // being watched.
    val split = settings.dualScreen && display != null && tab.intValue <= 1 && watching == null

    PhoneFrame {
        Box(Modifier.fillMaxSize()) {
            // Always composed under the screens, so the preview's player keeps its surface when
            // Watch takes over.
            AppVideo(player, fill = watching != null)
            // Copied to a local so the branch below gets a non-null Int.
            val watched = watching
            when {
                // Order matters. Pairing hides even a channel being watched, and watching hides
                // any tab.
                pairing -> PairScreen(
                    nowMs,
                    onLinked = { s -> sessions.save(s); session.value = s; pairing = false },
                    onCancel = { pairing = false },
                )
                watched != null -> Watch(
                    channels, watched, nowMs, player, resolver, settings, liveUrl,
                    onLength = { id, ms -> reportLengthOnFreshSession(sessions, session, id, ms) },
                    onBack = { watching = null },
                    onChannel = { selected = it },
                    fromStart = fromStart,
                )
                tab.intValue == 2 -> {
                    // Back returns to Live instead of leaving the app.
                    BackHandler { onTab(0) }
                    // A new screen once the account's list is the one loaded (after an import), so it reads that list
                    key(plugins?.fromAccount) { PluginsScreen(
                        nowMs = nowMs, session = session.value, addons = plugins?.loaded,
                        fromAccount = plugins?.fromAccount == true,
                        onImport = plugins?.takeIf { session.value != null && !it.fromAccount && it.loaded.addons.isNotEmpty() }?.let { set ->
                            {
                                // Shown at once, then replaced by the import result or "Not
                                // linked.".
                                importStatus = "Importing…"
                                scope.launch {
                                    val s = fresh()
                                    importStatus = if (s == null) "Not linked." else importPlugins(s, set.loaded.addons)
                                    // Reloading after an import flips fromAccount once the account
                                    // list is non-empty. The key above then recreates
                                    // PluginsScreen so it reads that list.
                                    pluginsLoad++
                                }
                            }
                        },
                        importStatus = importStatus,
                        onReload = { pluginsLoad++ },
                        onTab = { d -> onTab((tab.intValue + d).coerceIn(0, 3)) },
                        freshSession = fresh,
                    ) }
                }
                // Hidden while the skin browser is open. The else branch then shows the guide
                // under the browser.
                tab.intValue == 3 && skinsFrom == null -> {
                    BackHandler { onTab(0) }
                    // Unlinking clears the stored session, state, live links and guide cache
                    // first. It then ends the server session in the background with the captured
                    // session and bumps guideLoad so the guide reloads without an account.
                    SettingsScreen(
                        settings = settings, session = session.value, version = BuildConfig.VERSION_NAME,
                        onCheckUpdates = {
                            scope.launch {
                                // Any failure of the check becomes a long toast carrying the
                                // exception's message.
                                runCatching { checkUpdatesNow() }.onFailure {
                                    Toast.makeText(context, "Couldn't check for updates: ${it.message}", Toast.LENGTH_LONG).show()
                                }
                            }
                        },
                        onChange = { settings = it; prefs.save(it) },
                        onLink = { pairing = true },
                        onUnlink = {
                            val s = session.value
                            sessions.clear(); session.value = null; liveLinks.clear(); GuideCache.clear(context)
                            if (s != null) scope.launch { unlinkSession(s) }
                            guideLoad++
                        },
                        onReloadGuide = { guideLoad++ },
                        onReloadPlugins = { pluginsLoad++ },
                        onSkins = { skinsFrom = settings },
                        startAtSkin = backFromSkins,
                    )
                }
                else -> {
                    // Wrapped as a lambda so it can be placed either on the second display or
                    // here. Reached for tabs 0 and 1, and for tab 3 while skins are browsed, where
                    // it shows as tab 0.
                    val guide = @Composable {
                        GuideScreen(
                            tab = if (tab.intValue == 1) 1 else 0,
                            channels = if (tab.intValue == 1) channels.filter { it.number in favorites } else channels,
                            nowMs = nowMs, selectedNumber = selected, settings = settings, resolver = resolver,
                            onSelect = { selected = it },
                            onWatch = { fromStart = settings.tuneFromStart; watching = it },
                            onHold = { menuFor = it },
                            onGoTab = onTab,
                            onExit = { (context as Activity).finish() },
                            menuOpen = menuFor != null || scheduleFor != null || skinsFrom != null,
                            player = player,
                            liveUrl = liveUrl,
                            split = split,
                        )
                    }
                    // With the guide on the second display, this one shows the hero and preview
                    if (split) {
                        // The hero and preview on this display come from whatever DualScreen.top
                        // holds. Nothing is drawn there when it is null.
                        DualScreen.top?.invoke()
                        // split is true only when display is non-null.
                        SecondScreen(display!!, guide = true) { guide() }
                    } else guide()
                }
            }
            // Drawn over whichever screen is active. Start over and Watch live close it and open
            // Watch with fromStart set to match.
            channels.firstOrNull { it.number == menuFor }?.let { ch ->
                OptionsMenu(
                    channel = ch, nowMs = nowMs, isFavorite = ch.number in favorites,
                    onStartOver = { menuFor = null; fromStart = true; watching = ch.number },
                    onWatchLive = { menuFor = null; fromStart = false; watching = ch.number },
                    onToggleFavorite = {
                        favorites = if (ch.number in favorites) favorites - ch.number else favorites + ch.number
                        prefs.saveFavorites(favorites)
                    },
                    onSchedule = { menuFor = null; scheduleFor = ch.number },
                    onClose = { menuFor = null },
                    onSettings = { menuFor = null; onTab(3) },
                    skinName = skinLabel(settings),
                    onSkin = { menuFor = null; skinsFrom = settings },
                )
            }
            // The schedule closes only through its own onClose. Opening it from the menu has
            // already cleared menuFor.
            channels.firstOrNull { it.number == scheduleFor }?.let { ch ->
                ScheduleOverlay(ch, nowMs, onClose = { scheduleFor = null })
            }
            // Preview writes settings without saving, Keep saves what is previewed, and Cancel
            // restores the snapshot taken on open.
            skinsFrom?.let { before ->
                SkinBrowser(
                    settings = settings, inUse = before.skin, looks = looks,
                    onPreview = { settings = it },
                    onLooks = { looks = it; lookStore.save(it) },
                    onKeep = { prefs.save(settings); skinsFrom = null; backFromSkins = tab.intValue == 3 },
                    onCancel = { settings = before; skinsFrom = null; backFromSkins = tab.intValue == 3 },
                )
            }
            // Last in the box, so it draws above every screen and overlay.
            UpdateGate()
        }
    }
}

/** Shows tab [index] (Live, Favorites, Plugins, Settings). */
fun switchTab(tab: MutableIntState, index: Int) {
    // Writes the index as given, without checking the 0..3 range.
    tab.intValue = index
}
