package app.chanl.tv.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.media3.ui.PlayerView

/**
 * Bridges the Compose layout to the persistent PlayerView: the preview rectangle, the view
 * itself and the zoom flag.
 */
object VideoSlot {
    /**
     * Null until a preview rectangle is laid out; Compose readers recompose when it changes.
     */
    var preview by mutableStateOf<Rect?>(null)
    /**
     * Null until a PlayerView is assigned; readers recompose on each change.
     */
    var view by mutableStateOf<PlayerView?>(null)
    /** Whether the video is zoomed. */
    var zoom by mutableStateOf(false)
}
