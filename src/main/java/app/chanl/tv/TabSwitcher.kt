/*
 * Wraps a tab state as an (Int) -> Unit callback forwarding indexes to switchTab.
 */
package app.chanl.tv

import androidx.compose.runtime.MutableIntState

class TabSwitcher(
    private val tab: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        switchTab(tab, index)
    }
}
