package app.chanl.tv

import androidx.compose.runtime.MutableState
import app.chanl.tv.data.Session
import app.chanl.tv.data.SessionStore
import kotlin.Pair

/** Resolves a channel's current stream URL through [liveUrl], bound to the given link cache
 *  and session state. */
fun liveUrlResolver(
    liveLinks: MutableMap<String, Pair<Long, String>>,
    sessions: SessionStore,
    sessionState: MutableState<Session?>,
): suspend (String) -> String? = { id -> liveUrl(liveLinks, sessions, sessionState, id) }

/**
 * Holds links and session state so callers supply only a channel id when resolving.
 */
private class LiveUrlResolver(
    private val liveLinks: MutableMap<String, Pair<Long, String>>,
    private val sessions: SessionStore,
    private val sessionState: MutableState<Session?>,
) : suspend (String) -> String? {
    override suspend fun invoke(channelId: String): String? =
        liveUrl(liveLinks, sessions, sessionState, channelId)
}
