package app.chanl.tv.ui

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.common.VideoSize

/** Feeds the detected aspect into the caller's shared ratio state. */
internal class VideoRatioListener(
    private val ratio: MutableState<Float>
) : Player.Listener {
    override fun onVideoSizeChanged(videoSize: VideoSize) {
        // The current ratio goes in with the new size, so snapping can depend on it.
        ratio.value = videoSize.snapVideoRatio(ratio.value)
    }
}
