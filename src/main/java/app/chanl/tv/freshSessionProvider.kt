package app.chanl.tv

import androidx.compose.runtime.MutableState
import app.chanl.tv.data.Session
import app.chanl.tv.data.SessionStore

/** Re-reads the session at call time. */
fun freshSessionProvider(
    sessions: SessionStore,
    sessionState: MutableState<Session?>,
): suspend () -> Session? = { freshSession(sessions, sessionState) }
