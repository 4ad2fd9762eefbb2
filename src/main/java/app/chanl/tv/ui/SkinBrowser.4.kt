package app.chanl.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import app.chanl.tv.ui.skins.Skin

private val TextOnPanel = Color.White

@Composable
private fun ConfigHeader(skin: Skin) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .background(Color.White.copy(alpha = 0.10f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            RemoteIcon(
                Glyph.PREV,
                TextOnPanel,
                24.dp,
                Modifier.offset(x = (-1).dp),
                stroke = 3f
            )
        }
        BasicText(
            skin.name,
            modifier = Modifier.weight(1f),
            style = headline(32.sp, TextOnPanel).copy(letterSpacing = (-0.04).em)
        )
        Box(
            Modifier
                .width(72.dp)
                .height(41.dp)
                .clip(RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.TopStart
        ) {
            skin.thumbnail(Modifier.fillMaxSize())
        }
    }
}

@Composable
private fun SwatchRow(label: String, value: String, swatches: @Composable () -> Unit) {
    Column(
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Label(label, value)
        Row(
            modifier = Modifier.height(46.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) { swatches() }
    }
}
