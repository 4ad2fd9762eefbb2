package app.chanl.tv.ui.skins

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chanl.tv.data.GuideChannel
import app.chanl.tv.data.GuideEntry
import coil3.compose.AsyncImage

@Composable
private fun ChannelBanner(channel: GuideChannel, isSelected: Boolean, modifier: Modifier) {
    val bg = if (isSelected) C09.navy else legacyChannelColor(channel)
    Box(
        modifier = modifier.clip(RoundedCornerShape(3.dp)).background(bg),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Copied to a local so the null check smart-casts.
        val cover = channel.cover
        if (cover != null) {
            AsyncImage(
                model = cover, contentDescription = null,
                modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight().fillMaxWidth(0.7f),
                contentScale = ContentScale.Crop,
            )
            // Fade the cover into the banner colour from the left
            Box(Modifier.matchParentSize().background(
                Brush.horizontalGradient(0f to bg, 0.4f to bg, 1f to bg.copy(alpha = 0f))
            ))
        }
        // Drawn last so the name sits above the cover and its fade.
        BasicText(
            text = channel.name,
            modifier = Modifier.padding(horizontal = 6.dp),
            style = sans09(12.sp).copy(
                shadow = Shadow(Color(0x80000000), Offset(0f, 1f), 2f)
            ),
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Returns null for any kind other than "program".
 */
private fun cellSubtitle(e: GuideEntry): String? {
    if (e.kind != "program") return null
    // Title is included only when show is also set. Season 2, episode 5, title "Pilot" gives "S2 ·
    // E5 · Pilot".
    val parts = listOfNotNull(
        e.season?.let { "S$it" }, e.episode?.let { "E$it" },
        if (e.title != null && e.show != null) e.title else null,
    )
    // When neither season, episode nor title applies, fall back to first genre and year, e.g.
    // genres ["Drama"], year 1999 gives "Drama · 1999"; an empty join yields null.
    return (if (parts.isNotEmpty()) parts
    else listOfNotNull(e.genres?.firstOrNull(), e.year?.toString()))
        .joinToString(" · ").ifEmpty { null }
}
