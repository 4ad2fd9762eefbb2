package app.chanl.tv.ui

import androidx.compose.runtime.MutableFloatState
import androidx.media3.common.Player
import androidx.media3.common.VideoSize

/**
 * Keeps target in step with each new video size.
 */
internal class PreviewAspectListener(
    private val target: MutableFloatState
) : Player.Listener {
    override fun onVideoSizeChanged(videoSize: VideoSize) {
        target.floatValue = videoAspect(videoSize)
    }
}
