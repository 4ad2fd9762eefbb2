package app.chanl.tv

import androidx.compose.runtime.MutableState
import app.chanl.tv.data.Backend
import app.chanl.tv.data.Session
import app.chanl.tv.data.SessionStore

/** Reports the stream length (in whole seconds) for [id], re-reading the session at call time.
 *  Does nothing without a session; a failed report is ignored. */
suspend fun reportLengthOnFreshSession(
    sessions: SessionStore,
    sessionState: MutableState<Session?>,
    id: String,
    ms: Long,
) {
    val s = freshSession(sessions, sessionState) ?: return
    // Integer division drops the remainder, so 90_999 ms reports 90 seconds; any backend exception
    // is swallowed.
    runCatching { Backend.reportLength(s, id, (ms / 1000).toInt()) }
}
