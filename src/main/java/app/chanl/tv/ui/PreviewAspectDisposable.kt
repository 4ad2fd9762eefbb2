package app.chanl.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class PreviewAspectDisposable(
    private val player: ExoPlayer,
    private val listener: PreviewAspectListener
) : DisposableEffectResult {
    /**
     * Stops the player writing into state after the effect ends.
     */
    public override fun dispose() {
        player.removeListener(listener)
    }
}
