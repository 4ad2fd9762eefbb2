package app.chanl.tv.ui.skins

import androidx.compose.runtime.MutableFloatState
import androidx.media3.common.Player
import androidx.media3.common.VideoSize

// Tracks the preview's video aspect ratio.
class HeroPreviewListener(private val target: MutableFloatState) : Player.Listener {
    /**
     * Each size report rewrites target, so Compose readers pick up the new aspect ratio.
     */
    override fun onVideoSizeChanged(videoSize: VideoSize) {
        target.floatValue = videoAspect(videoSize)
    }
}
