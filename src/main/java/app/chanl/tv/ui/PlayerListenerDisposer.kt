package app.chanl.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

// Detaches the player listener when the effect leaves.
internal class PlayerListenerDisposer(
    private val exo: ExoPlayer, private val listener: Player.Listener,
    private val reconnect: LiveReconnect,
) : DisposableEffectResult {
    /**
     * Both steps run on disposal, so neither the listener nor a pending reconnect outlives the
     * effect.
     */
    override fun dispose() {
        exo.removeListener(listener)
        // also stop any pending reconnect
        reconnect.cancel()
    }
}
