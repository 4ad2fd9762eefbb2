/*
 * Draws the in-app update dialog over the TV screen, driven by the shared state in Updater.
 * UpdateGate reads `offered` and `upToDate` and shows either the update prompt or the up-to-date
 * card. The prompt moves through Step from Offer to Downloading, then to Allow when install
 * permission is missing, or to Installing. A download error leads to Failed. installOrAsk is the
 * one place that picks between Allow and Installing, and dismissing writes back to Updater so the
 * next recomposition drops the dialog. Frame draws the shared card and keeps pulling focus into
 * it.
 */
package app.chanl.tv.update

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import app.chanl.tv.BuildConfig
import app.chanl.tv.data.Prefs
import app.chanl.tv.ui.Retro
import app.chanl.tv.ui.TvButton
import app.chanl.tv.ui.body
import app.chanl.tv.ui.mono
import app.chanl.tv.ui.small
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shows the update offer when [Updater] has one, otherwise the up-to-date
 * notice when it was asked for.
 */
@Composable
fun UpdateGate() {
    val release = Updater.offered
    // An offer wins over the up-to-date notice; with neither set, nothing is drawn.
    if (release != null) UpdatePrompt(release) else if (Updater.upToDate) UpToDate()
}

/**
 * States of the prompt. Allow and Installing carry the downloaded APK, so their buttons can retry
 * the install without downloading again.
 */
private sealed interface Step {
    data object Offer : Step
    /**
     * A negative progress shows "Downloading…" with no percent, and coerceIn clamps the bar to
     * empty.
     */
    data class Downloading(val progress: Float) : Step
    /**
     * noScreen turns true only after openInstallSetting returns false, which swaps in the manual
     * directions.
     */
    data class Allow(val apk: File, val noScreen: Boolean) : Step
    data class Installing(val apk: File) : Step
    data class Failed(val message: String) : Step
}

@Composable
private fun UpdatePrompt(release: Release) {
    val context = LocalContext.current
    val prefs = remember { Prefs(context) }
    val scope = rememberCoroutineScope()
    // Keyed on versionCode, so a different release offered while the prompt is up starts again at
    // Offer instead of keeping the old step.
    var step by remember(release.versionCode) { mutableStateOf<Step>(Step.Offer) }
    // One requester serves every step: each step attaches it to its first button, and Frame's
    // retry loop moves focus there.
    val focus = remember { FocusRequester() }

    // Back from the permission screen: install as soon as it has been granted.
    LifecycleResumeEffect(step) {
        val allow = step
        if (allow is Step.Allow && Updater.canInstall(context)) {
            installOrAsk(context, { step = it }, allow.apk)
        }
        onPauseOrDispose { }
    }

    // Snoozes this versionCode in prefs; clearing `offered` makes UpdateGate stop drawing the
    // prompt.
    fun later() {
        prefs.snoozeUpdate(release.versionCode)
        Updater.offered = null
    }

    fun download() {
        // The coroutine belongs to the composition's scope, which is cancelled when the prompt
        // leaves composition. Each progress callback replaces step with a fresh Downloading, and a
        // failure with no message falls back to the generic text.
        scope.launch {
            step = Step.Downloading(0f)
            runCatching { Updater.download(context, release) { step = Step.Downloading(it) } }
                .onSuccess { installOrAsk(context, { step = it }, it) }
                .onFailure { step = Step.Failed(it.message ?: "The download failed.") }
        }
    }

    // The handler is always enabled, so for a required release Back is consumed and the prompt
    // stays.
    BackHandler { if (!release.required) later() }

    // Keying Frame on step's class restarts its focus loop only when the step kind changes.
    // Downloading(0.3f) and Downloading(0.4f) share a class, so progress updates do not restart
    // it.
    Frame("Update available", "chanl ${BuildConfig.VERSION_NAME} \u2192 ${release.versionName}", focus, step::class) {
        when (val now = step) {
            Step.Offer -> {
                BasicText(
                    if (release.required) "This version of chanl no longer works with your channels. Update to keep watching."
                    else "A new version of chanl is ready.",
                    style = mono(body, Retro.white, false),
                )
                // At most six notes are shown.
                if (release.notes.isNotEmpty()) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        release.notes.take(6).forEach {
                            BasicText("\u00b7 $it", style = mono(small, Retro.muted, false))
                        }
                    }
                }
                Buttons {
                    TvButton("Update now", modifier = Modifier.focusRequester(focus), onClick = ::download)
                    if (!release.required) TvButton("Later", onClick = ::later)
                }
            }

            is Step.Downloading -> {
                // toInt truncates, so progress 0.427 shows 42%.
                val label = if (now.progress < 0f) "Downloading\u2026" else "Downloading\u2026 ${(now.progress * 100).toInt()}%"
                BasicText(label, style = mono(body, Retro.white, false))
                // A translucent full-width track; the inner box fills the clamped fraction of it,
                // e.g. 0.5 fills half.
                Box(Modifier.fillMaxWidth().height(6.dp).background(Color(0x33FFFFFF))) {
                    Box(
                        Modifier
                            .fillMaxWidth(now.progress.coerceIn(0f, 1f))
                            .height(6.dp)
                            .background(Retro.accent),
                    )
                }
                Buttons {
                    // For a required release this row is empty, so the requester is attached to
                    // nothing. Frame's loop keeps retrying inside runCatching.
                    if (!release.required) TvButton("Later", modifier = Modifier.focusRequester(focus), onClick = ::later)
                }
            }

            is Step.Allow -> {
                // The focused button opens Android's install-permission setting.
                BasicText(
                    if (now.noScreen) "This TV didn't open the setting. Find chanl under Settings \u203A Apps \u203A Security (or Special app access) \u203A Install unknown apps, switch it on, then come back."
                    else "Android asks once: allow chanl to install its updates. Press OK, switch chanl on, then press Back to return here.",
                    style = mono(body, Retro.white, false),
                )
                Buttons {
                    TvButton("Open the setting", modifier = Modifier.focusRequester(focus), onClick = {
                        if (!Updater.openInstallSetting(context)) step = Step.Allow(now.apk, noScreen = true)
                    })
                    // Checks the permission again, so it installs directly if it was granted some
                    // other way.
                    TvButton("Try again", onClick = { installOrAsk(context, { step = it }, now.apk) })
                    if (!release.required) TvButton("Later", onClick = ::later)
                }
            }

            is Step.Installing -> {
                BasicText(
                    "Confirm the update on Android's screen. chanl restarts on the new version.",
                    style = mono(body, Retro.white, false),
                )
                Buttons {
                    // Reuses the same APK, so no new download is needed.
                    TvButton("Open installer again", modifier = Modifier.focusRequester(focus), onClick = {
                        installOrAsk(context, { step = it }, now.apk)
                    })
                    if (!release.required) TvButton("Later", onClick = ::later)
                }
            }

            is Step.Failed -> {
                BasicText(now.message, style = mono(body, Retro.white, false))
                Buttons {
                    TvButton("Try again", modifier = Modifier.focusRequester(focus), onClick = ::download)
                    if (!release.required) TvButton("Later", onClick = ::later)
                }
            }
        }
    }
}

/**
 * `show` lets this helper set the caller's step without reaching into the composable. The
 * permission check runs on every call. A grant starts the install and shows Installing; otherwise
 * Allow is shown with noScreen reset to false.
 */
private fun installOrAsk(context: Context, show: (Step) -> Unit, apk: File) {
    if (Updater.canInstall(context)) {
        Updater.install(context, apk)
        show(Step.Installing(apk))
    } else {
        show(Step.Allow(apk, noScreen = false))
    }
}

/** Confirms that no newer version is available. */
@Composable
private fun UpToDate() {
    val focus = remember { FocusRequester() }
    // Back and OK both clear upToDate, after which UpdateGate draws nothing.
    BackHandler(onBack = { Updater.upToDate = false })
    // Unit never changes, so only focus leaving or entering the card restarts the focus loop.
    Frame("Up to date", "chanl ${BuildConfig.VERSION_NAME}", focus, Unit) {
        BasicText("You have the newest version of chanl.", style = mono(body, Retro.white, false))
        Buttons {
            TvButton("OK", modifier = Modifier.focusRequester(focus), onClick = { Updater.upToDate = false })
        }
    }
}

/** A floating card with a title bar over a dimmed screen. */
@Composable
private fun Frame(title: String, tag: String, focus: FocusRequester, key: Any, body: @Composable () -> Unit) {
    // True while the card column or any of its children holds focus.
    var inside by remember { mutableStateOf(false) }
    // Restarts whenever `inside` or `key` changes. If focus leaves the card, `inside` turns false
    // and the loop pulls focus back every 150 ms until it lands.
    LaunchedEffect(inside, key) {
        // Keep asking for focus until it lands inside the card.
        while (!inside) {
            runCatching { focus.requestFocus() }
            delay(150)
        }
    }
    Box(
        Modifier.fillMaxSize().background(Retro.ink.copy(alpha = 0.7f)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier
                .width(520.dp)
                .onFocusChanged { inside = it.hasFocus }
                .shadow(24.dp, RoundedCornerShape(22.dp))
                .background(Retro.panel, RoundedCornerShape(22.dp))
                .clip(RoundedCornerShape(22.dp)),
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(Color(0x14FFFFFF))
                    .padding(horizontal = 14.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight lets the title take the free space and pushes the tag to the right
                // edge.
                BasicText(title, style = mono(13.sp, Retro.hi), modifier = Modifier.weight(1f))
                BasicText(tag, style = mono(small, Retro.muted))
            }
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) { body() }
        }
    }
}

@Composable
private fun Buttons(content: @Composable () -> Unit) {
    // Buttons sit in one row, 10 dp apart and top-aligned, with a 4 dp gap above the text.
    Row(
        modifier = Modifier.padding(top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) { content() }
}
