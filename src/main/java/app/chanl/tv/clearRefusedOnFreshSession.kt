package app.chanl.tv

import androidx.compose.runtime.MutableState
import app.chanl.tv.data.Backend
import app.chanl.tv.data.Session
import app.chanl.tv.data.SessionStore

/** Clears the refused mark for [id] via [Backend.clearRefused], re-reading the session at
 *  call time. Does nothing without a session; a failed call is ignored. */
suspend fun clearRefusedOnFreshSession(
    sessions: SessionStore,
    sessionState: MutableState<Session?>,
    id: String,
) {
    val s = freshSession(sessions, sessionState) ?: return
    // Any backend exception is dropped, so the caller cannot tell whether the mark was cleared.
    runCatching { Backend.clearRefused(s, id) }
}
