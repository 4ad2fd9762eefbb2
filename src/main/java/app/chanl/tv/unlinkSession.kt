/*
 * Unlinks the given session through Backend; any exception from that call reaches the caller.
 */
package app.chanl.tv

import app.chanl.tv.data.Backend
import app.chanl.tv.data.Session

suspend fun unlinkSession(session: Session) {
    Backend.unlink(session)
}
