package app.chanl.tv.ui.skins

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import app.chanl.tv.ui.ChanlThumb

/** Default board thumbnail and the Chanl thumbnail composables. */
object ComposableSingletonsSkin {
    /**
     * Passes only the modifier, leaving out the four colours that the DirecTv skins supply.
     */
    val boardThumbLambda: @Composable (Modifier) -> Unit = { it -> BoardThumb(it) }
    val chanlThumbLambda: @Composable (Modifier) -> Unit = { it -> ChanlThumb(it) }
}
