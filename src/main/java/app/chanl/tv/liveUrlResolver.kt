package app.chanl.tv

import androidx.compose.runtime.MutableState
import app.chanl.tv.data.Session
import app.chanl.tv.data.SessionStore

/** Resolves a channel's current stream URL through [liveUrl], bound to the given link cache
 *  and session state. */
fun liveUrlResolver(
    liveLinks: MutableMap<String, Pair<Long, String>>,
    sessions: SessionStore,
    sessionState: MutableState<Session?>,
): suspend (String) -> String? = { id -> liveUrl(liveLinks, sessions, sessionState, id) }
