package app.chanl.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The tab parameter indexes this list. A value outside 0..3 leaves no tab selected, and the labels
 * still render.
 */
private val Tabs = listOf("Live", "Favorites", "Plugins", "Settings")

// Top brand strip: chanl wordmark plus the tab row.
@Composable
fun ChanlTopBar(tab: Int, nowMs: Long, focused: Boolean = false, hint: String? = null) {
  Row(
    Modifier.fillMaxWidth().height(38.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Box(
      Modifier.background(Retro.accent).padding(horizontal = 9.dp, vertical = 1.dp),
      contentAlignment = Alignment.TopStart,
    ) { BasicText("chanl", style = headline(19.sp, Retro.navy)) }
    Spacer(Modifier.width(14.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(13.dp), verticalAlignment = Alignment.CenterVertically) {
      Tabs.forEachIndexed { i, t ->
        val sel = i == tab
        if (sel && focused) {
          // Selected tab while the context row is focused: inverted accent chip.
          Box(
            Modifier.background(Retro.accent).padding(horizontal = 6.dp, vertical = 1.dp),
            contentAlignment = Alignment.TopStart,
          ) { BasicText(t, style = sans(body, Retro.navy)) }
        } else {
          Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
            BasicText(t, style = sans(body, if (sel) Retro.tx else Retro.on2))
            // Unselected tabs keep a zero-width underline, so every label column stays the same
            // height and the labels stay aligned.
            Box(Modifier.width(if (sel) 24.dp else 0.dp).height(1.5.dp).background(Retro.accent))
          }
        }
      }
      // Without a hint or focus, the first two tabs show the Back glyph instead of left/right.
      if (hint == null && !focused) {
        // Indices 0 and 1 are Live and Favorites.
        if (tab <= 1) {
          RemoteHint(Glyph.BACK, "tabs", Retro.on2)
        } else {
          RemoteHint(Glyph.LEFT_RIGHT, "tabs", Retro.on2)
        }
      } else {
        // When the row is focused but no hint is given, the label falls back to "tabs".
        RemoteHint(Glyph.LEFT_RIGHT, hint ?: "tabs", Retro.on2)
      }
    }
    // The weighted spacer pushes the clock to the right edge.
    Spacer(Modifier.weight(1f))
    ClockStack(nowMs)
  }
}

// Context row under the top bar: active source pill + clock.
@Composable
fun ContextRow(
  activeSource: String?,
  nowMs: Long,
  sources: List<PluginSource> = emptyList(),
  hint: String? = null,
  focused: Boolean = false,
  filter: ContextFilter = ContextFilter.None,
) {
  // GUIDE mode: one focus surface, so the row is a calm status strip, not a
  // stack of controls. The cycle button's hint and the facet snapshot live on
  // the OK dialog (ModeChooser), where she actually reads them.
  // Off Live (mode == null) the strip carries no controls at all: source
  // changes live on the guide, inputs on the Inputs tab. Only the Live
  // context row keeps the interactive mode selector.
  val modeName = when (filter) {
    // This label shows in the status strip as a facet such as "Motion ready".
    ContextFilter.Motion -> "Motion"
    ContextFilter.Catchup -> "Catchup"
    ContextFilter.None -> "All"
  }
  Row(
    Modifier.fillMaxWidth().height(44.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    PlayingStatus(activeSource, sources, modeName, focused)
    // PlayingStatus and this spacer share the free width equally. With no active source, the
    // spacer takes all of it and the clock stays right-aligned.
    Spacer(Modifier.weight(1f))
    ClockStack(nowMs)
  }
}

// Calm live status: a single playing dot + source name + the mode's facets.
// Deliberately not a button row — one focus surface is GUIDE.
@Composable
private fun RowScope.PlayingStatus(activeSource: String?, sources: List<PluginSource>, mode: String, focused: Boolean) {
  // The live strip earns its keep only when a channel is actually streaming.
  // With the source knob gone it can be demoted to nothing rather than
  // rendering a permanent empty placeholder.
  if (activeSource == null) return
  Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
    LiveDot()
    Spacer(Modifier.width(8.dp))
    // The dot says live; repeating the name beside it would be redundant.
    // The stream has no title metadata, so position is the honest info here.
    BasicText("streaming", style = sans(body, Retro.tx))
    // The lookup tries an exact id match first, then the first enabled source, then the first that
    // can stream, then any source. The result is null only when the list is empty, and then the
    // recall and record facets are dropped.
    val sp = sources.firstOrNull { it.id == activeSource }
      ?: sources.firstOrNull { it.isEnabled }
        ?: sources.firstOrNull { it.canStream }
      ?: sources.firstOrNull()
    // With search and remote recording available, this reads "All ready · recall · record".
    val facets = buildList {
      if (!mode.isNullOrEmpty()) add("$mode ready")
      if (sp?.canSearch == true) add("recall")
      if (sp?.remoteVideoRecording == true) add("record")
    }
    if (facets.isNotEmpty()) {
      Spacer(Modifier.width(12.dp))
      BasicText(facets.joinToString(" \u00B7  "), style = sans(small, Retro.on4))
    }
  }
}

// ── Inputs ─────────────────────────────────────────────────────────────────

// Gentle, never-aggressive remap confirm: "which button is channel up?" then
// "press it now" and capture the next key she presses.
@Composable
fun ChannelRemapOverlay(
  channelType: String,
  status: String?,
  bindings: List<app.chanl.tv.input.ChannelKeyCodes.Binding>,
) = ChannelRemapGate(channelType, status, bindings)
