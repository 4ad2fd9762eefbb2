package app.chanl.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A focusable column of rows. */
@Composable
private fun ColumnScope.RowList(
    count: Int,
    first: FocusRequester,
    active: Boolean,
    onLeft: () -> Unit,
    onTop: () -> Unit,
    keys: Array<Any>,
    row: @Composable (index: Int, focus: FocusRequester) -> Unit,
) {
    LazyColumn(
        modifier = Modifier.weight(1f).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        itemsIndexed((0 until count).toList()) { index, _ ->
            // Left leaves the list; up on the first row moves to the top bar.
            Box(
                Modifier.onPreviewKeyEvent { event ->
                    when {
                        // Only key-down is consumed, so one press fires onLeft or onTop once and
                        // key-up passes through.
                        event.type != KeyEventType.KeyDown -> false
                        event.key == Key.DirectionLeft -> { onLeft(); true }
                        // Up on later rows returns false, leaving normal movement within the list.
                        event.key == Key.DirectionUp && index == 0 -> { onTop(); true }
                        else -> false
                    }
                },
            ) {
                // Every row gets the same requester, so the effect focuses whichever row attaches
                // it.
                row(index, first)
            }
        }
    }
    // Focus the first row while active, again whenever the keys or count change.
    LaunchedEffect(active, *keys, count) {
        // requestFocus throws while no row has attached this requester yet, so that failure is
        // swallowed; an empty list has no row to focus.
        if (active && count > 0) runCatching { first.requestFocus() }
    }
}

@Composable
private fun Radio(on: Boolean, focused: Boolean) {
    val ring = if (focused) Retro.navy else Retro.white
    Box(
        Modifier
            .size(13.dp)
            .border(2.dp, ring, CircleShape)
            .padding(2.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The dot is 13dp minus 2dp padding on each side, so 9dp across, drawn in the ring colour.
        if (on) Box(Modifier.fillMaxSize().background(ring, CircleShape))
    }
}

@Composable
private fun Badge(text: String, focused: Boolean) {
    // The badge is a fixed 46dp wide; with maxLines = 1, longer text is cut off.
    Box(
        Modifier
            .width(46.dp)
            .clip(CircleShape)
            .background(if (focused) Retro.navy else Retro.paper)
            .padding(horizontal = 3.dp, vertical = 2.dp),
        contentAlignment = Alignment.Center,
    ) {
        BasicText(
            text = text,
            style = text(10.sp, color = if (focused) Retro.accent else Retro.navy)
                .copy(textAlign = TextAlign.Center),
            maxLines = 1,
        )
    }
}
