package app.chanl.tv.ui

import androidx.compose.runtime.DisposableEffectResult

// Clears the top screen when the guide leaves composition.
private class TopScreenReset : DisposableEffectResult {
    override fun dispose() {
        // Dropping the reference on dispose leaves no stale top screen behind.
        DualScreen.top = null
    }
}
