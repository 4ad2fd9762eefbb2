package app.chanl.tv.ui

import app.chanl.tv.data.Backend
import app.chanl.tv.data.Session

/** Moves the plugin at [index] one spot down in [list]; same full-order write-back as
 *  [MovePluginUpAction]. */
internal class MovePluginDownAction(private val list: List<String>, private val index: Int) : suspend (Session) -> Unit {
    override suspend fun invoke(session: Session) {
        // Index must be at most lastIndex - 1, or add fails after removal. With [a,b,c] and index
        // 0, the result is [b,a,c].
        val o = list.toMutableList(); o.add(index + 1, o.removeAt(index))
        Backend.reorderPlugins(session, o)
    }
}
