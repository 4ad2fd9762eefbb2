package app.chanl.tv.update

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class OnPauseOrDisposeResult(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    /**
     * Pause and dispose need no cleanup here.
     */
    override fun runPauseOrOnDisposeEffect() {
        // 일시정지/해제 시 할 일은 없다.
    }
}
