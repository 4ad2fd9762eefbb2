package app.chanl.tv.ui.skins

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chanl.tv.data.GuideChannel
import app.chanl.tv.ui.Glyph
import app.chanl.tv.ui.RemoteIcon
import coil3.compose.AsyncImage

private val PillBg = Color(0xFFE8EBFF)

/*
 * The channel's logo on a rounded tile; without a logo, the channel's name
 * centred on its legacy colour.
 */
@Composable
private fun ChannelTile(
    channel: GuideChannel,
    sans: (TextUnit, Color, Boolean) -> TextStyle,
    modifier: Modifier,
) {
    // The URL is null both when the channel has no logo and when its logo has no URL; either case
    // falls back to the name tile.
    val url = channel.logo?.url
    // Clipping comes before the background so the fill gets rounded corners. With a logo the fill
    // is transparent, so only the logo's own pixels show.
    Box(
        modifier
            .clip(RoundedCornerShape(7.dp))
            .background(if (url == null) legacyChannelColor(channel) else Color.Transparent),
        contentAlignment = Alignment.Center,
    ) {
        if (url != null) {
            // Fit keeps the logo's aspect ratio and shows all of it inside the 4dp inset, leaving
            // transparent margins on the short axis.
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().padding(4.dp),
                contentScale = ContentScale.Fit,
            )
        } else {
            // Longer names stop after two lines.
            BasicText(
                channel.name,
                Modifier.padding(6.dp),
                style = sans(12.sp, C09.White, true).copy(textAlign = TextAlign.Center),
                maxLines = 2,
            )
        }
    }
}

// A full-height rounded box on the pill background, padded left and right.
@Composable
private fun RowScope.Pill(modifier: Modifier, align: Alignment, content: @Composable () -> Unit) {
    // The background sits between clip and padding, so the rounded fill also covers the 14dp side
    // padding and the content is inset from it.
    Box(
        modifier
            .fillMaxHeight()
            .clip(RoundedCornerShape(6.dp))
            .background(PillBg)
            .padding(horizontal = 14.dp),
        contentAlignment = align,
    ) {
        content()
    }
}

// A muted icon followed by its label.
@Composable
private fun Hint(glyph: Glyph, label: String, sans: (TextUnit, Color, Boolean) -> TextStyle) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RemoteIcon(glyph, C09.Muted, 12.dp)
        BasicText(label, style = sans(13.sp, C09.Muted, false))
    }
}

// A right-pointing chevron stroked in the given colour.
@Composable
private fun Chevron(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier.width(6.dp).height(10.dp)) {
        val path = Path()
        path.moveTo(0f, 0f)
        // For the 6x10dp box the tip lands at (6dp, 5dp). The stroke is centred on the path, so
        // half its 1.8dp width lies outside the box.
        path.lineTo(size.width, size.height / 2f)
        path.lineTo(0f, size.height)
        drawPath(path, color, style = Stroke(1.8.dp.toPx()))
    }
}
