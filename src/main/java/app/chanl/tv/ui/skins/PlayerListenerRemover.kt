package app.chanl.tv.ui.skins

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlayerListenerRemover(private val player: ExoPlayer, private val listener: HeroPreviewListener) :
    DisposableEffectResult {
    /**
     * Detaching on dispose stops the player writing into state after the effect leaves.
     */
    override fun dispose() = player.removeListener(listener)
}
