package app.chanl.tv.ui

import androidx.compose.runtime.DisposableEffectResult

// Turns the video zoom off when the preview leaves composition.
private class ZoomResetDisposable : DisposableEffectResult {
    override fun dispose() {
        // Resets the shared zoom flag so the next video starts unzoomed.
        VideoSlot.zoom = false
    }
}
