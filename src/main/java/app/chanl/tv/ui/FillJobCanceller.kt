/*
 * Cancels the fill's in-flight job, if one is set, when the Compose effect is disposed.
 */
package app.chanl.tv.ui

import androidx.compose.runtime.DisposableEffectResult

class FillJobCanceller(private val fill: FillState) : DisposableEffectResult {
    override fun dispose() { fill.job?.cancel() }
}
