/*
 * Registers the available skins and looks one up by its id.
 */
package app.chanl.tv.ui.skins

import app.chanl.tv.ui.ChanlThumb

object Skins {
    val Chanl = Skin("chanl", "chanl", "the signal look", configurable = true) { ChanlThumb(it) }

    val all = listOf(Chanl, Chanl09, Chanl05, DirecTv2009, DirecTvClassic)

    /**
     * Unknown or stale ids fall back to Chanl.
     */
    fun byId(id: String): Skin = all.firstOrNull { it.id == id } ?: Chanl
}
