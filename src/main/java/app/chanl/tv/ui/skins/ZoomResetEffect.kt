package app.chanl.tv.ui.skins

import androidx.compose.runtime.DisposableEffectResult
import app.chanl.tv.ui.VideoSlot

// Turns zoom off when the effect is disposed.
class ZoomResetEffect : DisposableEffectResult {
    override fun dispose() {
        // Zoom lives in the shared VideoSlot, so disposing here clears it globally.
        VideoSlot.zoom = false
    }
}
