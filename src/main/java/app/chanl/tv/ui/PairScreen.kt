package app.chanl.tv.ui

import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chanl.tv.data.Backend
import app.chanl.tv.data.ClaimResult
import app.chanl.tv.data.PairingCode
import app.chanl.tv.data.Session
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder
import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.coroutines.delay

/** Pair this TV to an account: show a short code (plus a QR the phone can scan), poll until approved. */
@Composable
fun PairScreen(nowMs: Long, onLinked: (Session) -> Unit, onCancel: () -> Unit) {
    // The back key leaves pairing through `onCancel`. The polling coroutine ends when the
    // composable leaves composition.
    BackHandler(onBack = onCancel)
    val focus = remember { FocusRequester() }
    // Any exception from the focus request is swallowed, so a failed request cannot crash the
    // screen.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    var pairing by remember { mutableStateOf<PairingCode?>(null) }
    // Stays 0 until the first code arrives, so the countdown computed below clamps to 0 in the
    // meantime.
    var expiresMs by remember { mutableStateOf(0L) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on `Unit`, so this runs once while the screen is shown. The outer loop only ends when
    // the account is linked or the coroutine is cancelled.
    LaunchedEffect(Unit) {
        while (true) {   // restart the flow with a fresh code if it expires
            // A blank model name is sent as "TV". A failed request shows the error text, waits 5 s
            // and asks again.
            val p = runCatching { Backend.startPairing(Build.MODEL.ifBlank { "TV" }) }
                .onFailure { error = "Can't reach tvlink (${it.message}). Retrying…" }
                .getOrNull()
            if (p == null) { delay(5_000); continue }
            error = null; pairing = p
            // Parses an ISO-8601 timestamp with an offset. If parsing fails, the expiry falls back
            // to now plus 600,000 ms.
            expiresMs = runCatching { OffsetDateTime.parse(p.expiresAt).toInstant().toEpochMilli() }
                .getOrElse { Instant.now().toEpochMilli() + 10 * 60_000L }
            // Checks every 3 s until the expiry time, so the first claim attempt happens 3 s after
            // the code appears. A failed claim call yields null, falls into `else`, and polling
            // continues.
            while (System.currentTimeMillis() < expiresMs) {
                delay(3_000)
                when (val result = runCatching { Backend.claim(p.pollToken) }.getOrNull()) {
                    is ClaimResult.Linked -> { onLinked(result.session); return@LaunchedEffect }
                    // Leaves the inner loop at once, and the outer loop requests a fresh code
                    // without waiting. Expiry reaches the same point when the `while` condition
                    // fails.
                    ClaimResult.Restart -> break
                    else -> {}
                }
            }
        }
    }

    val p = pairing
    val host = "https://tvlink.example".removePrefix("https://").removePrefix("http://").removeSuffix("/")
    // Null until a code exists. Both the QR image and the tappable code depend on this value.
    val link = p?.let { "${"https://tvlink.example".removeSuffix("/")}/link?code=${it.code}" }
    // Uses the caller's `nowMs`, so the countdown advances only when the caller recomposes with a
    // new time. For example, 125,400 ms left gives 125 s, shown as "2:05".
    val remainingSec = ((expiresMs - nowMs) / 1000).coerceAtLeast(0)
    val uriHandler = LocalUriHandler.current

    // The focus requester and `focusable` let the column take focus, which the earlier effect
    // requests.
    Column(Modifier.fillMaxSize().background(Retro.background).focusRequester(focus).focusable().padding(start = 24.dp, top = 20.dp, end = 24.dp, bottom = 14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(Modifier.weight(1f).fillMaxWidth().background(Retro.panel, RoundedCornerShape(9.dp)).padding(horizontal = 40.dp, vertical = 28.dp), horizontalArrangement = Arrangement.spacedBy(48.dp), verticalAlignment = Alignment.CenterVertically) {
            // Left: steps + the code.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    BasicText("Link this TV", style = headline(30.sp, Retro.hi))
                    BasicText("Your channels and plugins follow your account.", style = sans(body, Retro.muted, bold = false))
                }
                Step("1", "Open $host/link", "On your phone or computer, signed in to tvlink.")
                Step("2", "Enter this code", if (isTv) "Or scan the code with your phone's camera." else "Or tap the code to approve it on this phone.")
                // Tapping is enabled only once a link exists and `isTv` is false. Errors from
                // opening the URI are ignored.
                Box(Modifier.padding(start = 38.dp).border(2.dp, Retro.accent, RoundedCornerShape(7.dp)).background(Retro.accent.copy(alpha = 0.12f), RoundedCornerShape(7.dp)).clickable(enabled = link != null && !isTv) { link?.let { runCatching { uriHandler.openUri(it) } } }.padding(horizontal = 22.dp, vertical = 6.dp)) {
                    // Splits the code into groups of three, so "ABC123" shows as "ABC 123". A
                    // dotted placeholder appears before a code exists.
                    BasicText(p?.code?.chunked(3)?.joinToString(" ") ?: "··· ···", style = num(56.sp, Retro.hi).copy(letterSpacing = 4.sp))
                }
            }
            // Right: QR.
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (link != null) QrCode(link, Modifier.size(210.dp))
                else Box(Modifier.size(210.dp), contentAlignment = Alignment.Center) { DotLoader(color = Retro.on) }
                BasicText(if (link != null) "scan to open the link" else "getting a code", style = sans(body, Retro.muted, bold = false))
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // An error message replaces the status text whenever one is set.
            BasicText(
                error ?: if (p == null) "Getting a code…" else "Moves on by itself once you approve · new code in ${remainingSec / 60}:${"%02d".format(remainingSec % 60)}",
                style = sans(body, if (error != null) Retro.behind else Retro.on2, bold = false),
            )
            // Takes up the free width so the hint sits at the right edge.
            Spacer(Modifier.weight(1f))
            RemoteHint(Glyph.BACK, "cancel", Retro.on2, body)
        }
    }
}

/**
 * Draws one numbered instruction: the number inside a ring, with a title and help text beside it.
 */
@Composable private fun Step(n: String, title: String, help: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(26.dp).border(2.dp, Retro.accent, CircleShape), contentAlignment = Alignment.Center) { BasicText(n, style = num(13.sp, Retro.hi)) }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) { BasicText(title, style = sans(17.sp)); BasicText(help, style = sans(body, Retro.muted, bold = false)) }
    }
}

@Composable private fun QrCode(text: String, modifier: Modifier) {
    // The QR matrix is rebuilt only when the text changes, using the medium error-correction
    // level.
    val matrix = remember(text) { Encoder.encode(text, ErrorCorrectionLevel.M).matrix }
    Canvas(modifier.clip(RoundedCornerShape(9.dp)).background(Color.White)) {
        val n = matrix.width
        // Leaves three cells of white margin on each side. For example, a 25-module code on a 600
        // px canvas gets 600 / 31 ≈ 19.35 px per cell.
        val cell = size.width / (n + 6)
        // A value of 1 marks a dark module. Zero cells stay as the white background.
        for (y in 0 until n) for (x in 0 until n) if (matrix[x, y] == 1.toByte()) {
            val cx = (x + 3) * cell; val cy = (y + 3) * cell
            // Finder patterns stay square, data cells round.
            val inFinder = x < 7 && y < 7 || x >= n - 7 && y < 7 || x < 7 && y >= n - 7
            // The extra half pixel makes neighbouring squares overlap, so each corner block draws
            // as one solid shape.
            if (inFinder) drawRect(Retro.ink, Offset(cx, cy), Size(cell + 0.5f, cell + 0.5f))
            else drawCircle(Retro.ink, radius = cell * 0.46f, center = Offset(cx + cell / 2, cy + cell / 2))
        }
    }
}

/** Three dots lighting up in turn while a code is on its way. */
@Composable private fun DotLoader(color: Color) {
    // `t` runs linearly from 0 to 3 over 900 ms and then restarts.
    val t by rememberInfiniteTransition(label = "dots").animateFloat(0f, 3f, infiniteRepeatable(tween(900, easing = LinearEasing)), label = "dot")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The integer part of `t` selects the bright dot, so each dot is lit for about 300 ms
        // while the others stay at 30% alpha.
        repeat(3) { i -> Box(Modifier.size(10.dp).background(color.copy(alpha = if (t.toInt() == i) 1f else 0.3f), CircleShape)) }
    }
}
