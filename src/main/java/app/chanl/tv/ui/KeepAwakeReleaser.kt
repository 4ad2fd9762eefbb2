/*
 * Releases KeepAwake for Watching once the Compose effect is disposed.
 */
package app.chanl.tv.ui

import androidx.compose.runtime.DisposableEffectResult

class KeepAwakeReleaser : DisposableEffectResult {
    override fun dispose() { KeepAwake.release(Watching) }
}
