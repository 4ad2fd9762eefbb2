package app.chanl.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A focusable chip that shows a label and reports key and click input.
@Composable
internal fun Chip(label: String, on: Boolean, focus: FocusRequester,
                  onKey: (Key) -> Boolean, onClick: () -> Unit) {
    // Mirrors this chip's focus so a focus change recolours the background and text.
    val focused = remember { mutableStateOf(false) }
    // Key down goes to onKey first; select then fires onClick only on key up. Any key down that
    // onKey declines, and any other key up, is left unconsumed so parent handlers still see it.
    Box(
        Modifier.focusRequester(focus).onFocusChanged { focused.value = it.isFocused }
            .onKeyEvent { k ->
                if (k.type == KeyEventType.KeyDown && onKey(k.key)) true
                else if (k.type == KeyEventType.KeyUp && isSelect(k.key)) { onClick(); true }
                else false
            }.focusable()
            .clip(CircleShape)
            .background(if (focused.value) Retro.accent else Color(if (on) 0x40FFFFFF else 0x14FFFFFF))
            .padding(horizontal = 9.dp, vertical = 3.dp)
    ) {
        // Focus outranks the on state, matching the accent background above.
        val fg = if (focused.value) Retro.navy else if (on) Retro.white else Retro.muted
        BasicText(label, style = sans(10.sp, fg, on || focused.value), maxLines = 1)
    }
}
