package app.chanl.tv.ui

import app.chanl.tv.data.Backend
import app.chanl.tv.data.Session

/** Moves the plugin at [index] one spot up in [list] and writes back the full order. */
internal class MovePluginUpAction(private val list: List<String>, private val index: Int) : suspend (Session) -> Unit {
    override suspend fun invoke(session: Session) {
        // Index must be at least 1, since add(-1) throws. With [a,b,c] and index 2, the result is
        // [a,c,b].
        val o = list.toMutableList(); o.add(index - 1, o.removeAt(index))
        Backend.reorderPlugins(session, o)
    }
}
