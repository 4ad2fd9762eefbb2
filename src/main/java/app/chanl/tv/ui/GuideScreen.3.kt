package app.chanl.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Applied to all four sides, not only the top.
 */
private val TopPadSide = 29.dp

// Placeholder shown when no channels have been added to favorites yet.
@Composable
private fun EmptyFavorites(modifier: Modifier) {
    // Padding comes before background, so the 29dp inset stays outside the rounded panel; swapping
    // them would paint the panel into that margin.
    Box(
        modifier.fillMaxWidth().padding(TopPadSide).background(Retro.panel, RoundedCornerShape(22.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            BasicText("No favorites yet", style = sans(18.sp, Retro.hi))
            // The hint is split into two text runs so the OK glyph sits inline between them,
            // vertically centred on the text.
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                BasicText("On the Live tab, hold", style = sans(body, Retro.muted, false))
                RemoteIcon(Glyph.OK, tint = Retro.muted, size = 12.dp)
                BasicText("on a channel and pick \"Add to favorites\"", style = sans(body, Retro.muted, false))
            }
        }
    }
}
