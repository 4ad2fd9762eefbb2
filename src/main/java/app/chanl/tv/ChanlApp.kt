package app.chanl.tv

import android.app.Activity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import app.chanl.tv.data.GuideCache
import app.chanl.tv.data.GuideChannel
import app.chanl.tv.data.Prefs
import app.chanl.tv.ui.AppVideo
import app.chanl.tv.ui.GuideScreen
import app.chanl.tv.ui.Looks
import app.chanl.tv.ui.PhoneFrame
import app.chanl.tv.ui.Retro
import app.chanl.tv.ui.rememberChanlPlayer
import app.chanl.tv.ui.screenEdges
import app.chanl.tv.ui.use24HourClock
import kotlinx.coroutines.delay

/** The app: the guide from the cache, else the sample, in the tabs of the side panel. */
@Composable
fun App() {
    val context = LocalContext.current
    val prefs = remember { Prefs(context) }
    var settings by remember { mutableStateOf(prefs.settings()) }
    // Settings applied where the ui reads them
    Retro.palette = Looks.palette(settings.look)
    use24HourClock = settings.clock24h
    screenEdges = settings.screenEdges

    var channels by remember { mutableStateOf<List<GuideChannel>>(emptyList()) }
    LaunchedEffect(Unit) { channels = GuideCache.load(context) ?: loadGuideSample(context).channels }
    var nowMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(Unit) { while (true) { delay(1_000); nowMs = System.currentTimeMillis() } }

    val tab = remember { mutableIntStateOf(0) }
    var selected by remember { mutableIntStateOf(channels.firstOrNull()?.number ?: 0) }
    val player = rememberChanlPlayer()
    PhoneFrame {
        Box(Modifier.fillMaxSize()) {
            AppVideo(player, fill = false)
            GuideScreen(
                tab = tab.intValue, channels = channels, nowMs = nowMs, selectedNumber = selected,
                settings = settings, resolver = null,
                onSelect = { selected = it }, onWatch = {}, onHold = {},
                onGoTab = TabSwitcher(tab), onExit = { (context as Activity).finish() },
                menuOpen = false, player = player,
            )
        }
    }
}

/** Shows tab [index] (Live, Favorites, Plugins, Settings). */
fun switchTab(tab: MutableIntState, index: Int) {
    tab.intValue = index
}
