package app.chanl.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chanl.tv.streams.Stream

private val RowShape = RoundedCornerShape(8.dp)
/**
 * White at low alpha; the playing row uses the stronger tint.
 */
private val RowBg = Color(0x0FFFFFFF)
private val OnBg = Color(0x1FFFFFFF)

@Composable
private fun SourceRow(
    stream: Stream,
    current: Boolean,
    focus: FocusRequester?,
    onClick: () -> Unit,
) {
    var isFocused by remember { mutableStateOf(false) }
    val playable = stream.playableUrl != null
    // Order matters: the playing row says "Playing" even if it has no playable URL. An unknown
    // cache state gives an empty label, which hides the status text.
    val status = when {
        current -> "Playing"
        !playable -> "Can't play here"
        stream.cached == true -> "Cached"
        stream.cached == false -> "Not cached"
        else -> ""
    }
    // Matches on the label strings above, so renaming a status label means changing it here too.
    // Focus overrides everything because the focused background is the accent color.
    val statusColor = when {
        isFocused -> Retro.navy
        status == "Playing" -> Retro.hi
        status == "Cached" -> Retro.green
        status == "Can't play here" -> Retro.muted
        else -> Retro.peach
    }
    // Missing parts are dropped, so no stray separators appear. Size uses decimal gigabytes:
    // 1,500,000,000 bytes shows as "1.5 GB".
    val meta = listOfNotNull(
        stream.addonName,
        stream.sizeBytes?.let { "%.1f GB".format(it / 1e9) },
        stream.codec?.name?.lowercase(),
    ).joinToString(" · ")
    // Clip comes before background so the fill gets the rounded corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (focus != null) Modifier.focusRequester(focus) else Modifier)
            .onFocusChanged { isFocused = it.isFocused }
            .onKeyEvent { ev ->
                if (ev.type == KeyEventType.KeyUp && ev.key.isSelect() && playable) {
                    // Select fires on KeyUp and only for playable rows. Returning false otherwise
                    // lets the event pass on, so unplayable rows stay focusable but do nothing.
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
        if (status.isNotEmpty()) {
            BasicText(
                text = status,
                style = sans(10.sp, statusColor),
                maxLines = 1, overflow = TextOverflow.Clip,
            )
        }
    }
}
