package app.chanl.tv

import androidx.compose.runtime.MutableState
import app.chanl.tv.data.Session
import app.chanl.tv.data.SessionStore
import kotlin.Pair

/**
 * Holds links and session state so callers supply only a channel id when resolving.
 */
private class LiveUrlResolver(
    private val liveLinks: MutableMap<String, Pair<Long, String>>,
    private val sessions: SessionStore,
    private val sessionDelegate: MutableState<Session?>,
) : suspend (String) -> String? {
    override suspend fun invoke(channelId: String): String? =
        liveUrl(liveLinks, sessions, sessionDelegate, channelId)
}
