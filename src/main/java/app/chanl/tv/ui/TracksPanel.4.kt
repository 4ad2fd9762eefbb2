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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val RowShape = RoundedCornerShape(8.dp)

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
    var f by remember { mutableStateOf(false) }
    // Focus wins over selection: a focused row always shows the accent, and a selected unfocused
    // row gets a brighter white overlay than the rest.
    val bg = when {
        f -> Retro.accent
        on -> Color(0x1FFFFFFF)
        else -> Color(0x0FFFFFFF)
    }
    val txt = if (f) Retro.navy else Retro.white
    val sec = if (f) Retro.navy.copy(alpha = 0.8f) else Retro.muted
    // Clip precedes background so the fill follows RowShape; padding comes last so it sits inside
    // the fill.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (focus != null) Modifier.focusRequester(focus) else Modifier)
            .onFocusChanged { f = it.isFocused }
            .onKeyEvent {
                // Activate on release of a select key
                if (it.type == KeyEventType.KeyUp && it.key.isSelect()) {
                    // Only the release fires, so a held key triggers once; true consumes it, and
                    // every other event returns false and passes on.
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
        if (radio) Radio(on, f)
        Badge(badge, f)
        // Taking the leftover width makes long titles ellipsize rather than widen the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            BasicText(title, style = text(14.sp, txt, FontWeight.Bold), maxLines = 1,
                overflow = TextOverflow.Ellipsis)
            // An empty subtitle is dropped entirely, leaving a single-line row.
            if (sub.isNotEmpty()) BasicText(sub, style = text(10.sp, sec), maxLines = 1,
                overflow = TextOverflow.Ellipsis)
        }
    }
}
