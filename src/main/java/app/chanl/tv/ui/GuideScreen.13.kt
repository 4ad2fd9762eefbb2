package app.chanl.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer

/**
 * Tracks the player's video shape as a display ratio, snapped to 4:3 or 16:9. A player listener
 * keeps it current for as long as [player] stays the same.
 */
@Composable
fun rememberVideoRatio(player: ExoPlayer): Float {
    fun snap(size: VideoSize, fallback: Float): Float =
        if (size.width != 0 && size.height != 0) {
            // VideoSize keeps the pixel aspect in pixelWidthHeightRatio; multiplying it in
            // gives the shape the picture really has on screen.
            val effectiveRatio = size.width * size.pixelWidthHeightRatio / size.height
            // 1.5555556 is the midpoint of 4:3 and 16:9, so each shape snaps to the nearer one.
            // For example, 640x480 gives 1.33 and becomes 4:3, while 1920x1080 gives 1.78 and
            // becomes 16:9.
            if (effectiveRatio > 1.5555556f) 1.7777778f else 1.3333334f
        } else {
            // No size known yet: keep the given ratio.
            fallback
        }

    // Not keyed on player, so a new player keeps the previous ratio until it reports a size.
    var ratio by remember { mutableStateOf(snap(player.videoSize, 1.3333334f)) }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                ratio = snap(videoSize, ratio)
            }
        }
        player.addListener(listener)
        // Detaches from the old player when it changes or this leaves composition, so a stale
        // player stops writing the ratio.
        onDispose { player.removeListener(listener) }
    }
    return ratio
}
