package app.chanl.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

// Detaches the preview listener and stops reconnecting.
private class PreviewDisposable(
    private val player: ExoPlayer,
    private val listener: PreviewPlayerListener,
    private val reconnect: LiveReconnect,
) : DisposableEffectResult {
    override fun dispose() {
        // Removing the listener first means no later error can start a retry after cancel.
        player.removeListener(listener as Player.Listener)
        reconnect.cancel()
    }
}
