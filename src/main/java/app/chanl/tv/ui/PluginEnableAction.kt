/*
 * Sends Backend the inverse of an entry's enabled flag; the entry's id must be non-null.
 */
package app.chanl.tv.ui

import app.chanl.tv.data.Backend
import app.chanl.tv.data.Session

/** Toggles the entry's enabled state. */
internal class PluginEnableAction(private val entry: Entry) : suspend (Session) -> Unit {
    override suspend fun invoke(session: Session) {
        Backend.setPluginEnabled(session, entry.id!!, !entry.enabled)
    }
}
