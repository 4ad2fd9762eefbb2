/*
 * Detaches the given listener from the ExoPlayer when the Compose effect is disposed, so it
 * receives no further player callbacks.
 */
package app.chanl.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class ListenerRemover(private val exo: ExoPlayer, private val listener: Player.Listener) : DisposableEffectResult {
    override fun dispose() { exo.removeListener(listener) }
}
