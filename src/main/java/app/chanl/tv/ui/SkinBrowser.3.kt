package app.chanl.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chanl.tv.ui.skins.Skin

private val TextOnPanel = Color.White
private val SoftText = Color.White.copy(alpha = 0.78f)

@Composable
fun SkinCard(skin: Skin, inUse: Boolean, focused: Boolean) {
    val shape = RoundedCornerShape(20.dp)
    Row(
        modifier = Modifier.fillMaxWidth()
            .focusRing(focused, shape)
            .background(Color.White.copy(alpha = if (focused) 0.14f else 0.05f), RoundedCornerShape(17.dp))
            .padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Fixed 88×50 dp slot; the clip rounds the thumbnail, which fills the whole box.
        Box(modifier = Modifier.width(88.dp).height(50.dp).clip(RoundedCornerShape(10.dp))) {
            skin.thumbnail(Modifier.fillMaxSize())
        }
        // Weight 1 gives the texts whatever width the thumbnail, badge and arrow leave, so those
        // always sit at the row's end. One line each with ellipsis keeps long names from making
        // the card taller.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            BasicText(
                text = skin.name,
                style = text(21.sp, TextOnPanel, FontWeight.Bold),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            BasicText(
                text = skin.about,
                style = text(15.sp, SoftText, FontWeight.Normal),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        if (inUse) {
            CheckBadge()
        }
        // The arrow grows from 24 to 34 dp on focus, so the text column loses 10 dp of width while
        // focused.
        if (skin.configurable) {
            RemoteIcon(
                Glyph.NEXT,
                if (focused) ring else SoftText,
                if (focused) 34.dp else 24.dp,
                strokeWidth = 3.0f
            )
        }
    }
}

@Composable
private fun CheckBadge(size: Dp = 28.dp) {
    // Falls back to white when the accent is not readable against the deep background.
    val accent = if (readable(Retro.accent, Retro.deep)) Retro.accent else Color.White
    Box(
        modifier = Modifier.size(size).background(accent, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // The glyph colour follows whichever fill was chosen, including the white fallback. At the
        // default 28 dp the glyph is 28 × 0.68 = 19.04 dp.
        RemoteIcon(Glyph.CHECK, Looks.textOn(accent), size * 0.68f, strokeWidth = 3.2f)
    }
}
