package app.chanl.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/** Unhooks the listener from the player. */
internal class VideoRatioDisposable(
    private val player: ExoPlayer,
    private val listener: VideoRatioListener
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves, so no later size reaches a stale ratio.
     */
    override fun dispose() {
        player.removeListener(listener)
    }
}
