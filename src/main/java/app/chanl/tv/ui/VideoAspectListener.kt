package app.chanl.tv.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.VideoSize

/** Pillarbox detection: restarts the detector when the picture's aspect
 *  class changes or a new item starts, and uncovers the video on its
 *  first frame. */
class VideoAspectListener internal constructor(
    private val videoAspectState: MutableFloatState,
    private val detector: PillarboxDetector,
    private val pillarboxState: MutableState<Boolean>,
    private val settledState: MutableState<Boolean>,
    private val coveredState: MutableState<Boolean>,
) : Player.Listener {
    override fun onVideoSizeChanged(videoSize: VideoSize) {
        // Aspects in 0.1–1.55 form one class. The detector restarts only on crossing that edge:
        // 1.33 to 1.78 restarts, 1.78 to 2.39 does not.
        val was43 = videoAspectState.floatValue in 0.1f..1.55f
        read(videoAspectState, videoSize)
        if ((videoAspectState.floatValue in 0.1f..1.55f) != was43) restart(detector, pillarboxState, settledState)
    }
    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) = restart(detector, pillarboxState, settledState)
    /**
     * The cover is lifted on the first frame, whatever the aspect.
     */
    override fun onRenderedFirstFrame() { coveredState.value = false }
}

/** The picture's display aspect, 0 while its size is unknown. */
private fun read(state: MutableFloatState, size: VideoSize) {
    state.floatValue = if (size.height == 0) 0f else size.width * size.pixelWidthHeightRatio / size.height
}

/** Starts the detection over: nothing detected, nothing settled. */
private fun restart(detector: PillarboxDetector, pillarbox: MutableState<Boolean>, settled: MutableState<Boolean>) {
    detector.reset()
    pillarbox.value = false
    settled.value = false
}
