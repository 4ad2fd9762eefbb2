package app.chanl.tv.ui

import androidx.compose.runtime.MutableState

/** Click action of a plugin chip: selects [name] as the current plugin. */
internal class SetPluginAction(
    private val name: String?,
    private val plugin: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // A null name selects the All chip; readers of plugin recompose after this write.
        plugin.value = name
    }
}
