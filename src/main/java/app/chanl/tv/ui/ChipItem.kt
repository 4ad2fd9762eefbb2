package app.chanl.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

/** One chip of the plugin strip: a plugin name (null for all) with its item count. */
class ChipItem(
    private val items: List<String?>,
    private val listed: List<Any>,
    private val plugins: Map<String?, List<Any>>,
    private val chipReq: List<FocusRequester>,
    private val titleChip: Int,
    private val pluginDelegate: MutableState<String?>,
    private val onZone: (PanelZone) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val p = items[i]
        // For example, null with 12 listed items gives "All · 12"; getValue throws if a named
        // plugin is missing from plugins.
        val label = (if (p == null) "All" else p) + " · " + if (p == null) listed.size else plugins.getValue(p).size
        val sel = pluginDelegate.value == p
        // The first titleChip requesters belong to other controls, so chip i uses slot titleChip +
        // i.
        val req = chipReq[titleChip + i]
        val onKey = chipKeys(chipReq, onZone, i + titleChip)
        // Click action is rebuilt only when the plugin name changes.
        val onClick = remember(p) { SetPluginAction(p, pluginDelegate) }
        Chip(label, sel, req, onKey, onClick)
    }
}
