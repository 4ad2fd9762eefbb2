package app.chanl.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.chanl.tv.ui.skins.Skin

private class SkinItemContent(
    private val items: List<Skin>,
    private val inUse: String,
    private val zoneState: MutableState<Zone>,
    private val iState: MutableIntState,
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) = with(scope) {
        val s = items[i]
        // A card is focused only while the list zone has focus. When USE or the panel holds focus,
        // no card is highlighted even though i keeps its value.
        SkinCard(
            s, s.id == inUse,
            zoneState.value == Zone.LIST && i == iState.intValue,
        )
    }
}
