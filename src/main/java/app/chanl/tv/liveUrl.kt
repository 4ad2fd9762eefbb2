package app.chanl.tv

import androidx.compose.runtime.MutableState
import app.chanl.tv.data.Backend
import app.chanl.tv.data.Session
import app.chanl.tv.data.SessionStore

/**
 * The stream URL of live feed [id]: from [liveLinks] (time fetched, URL) while under ten minutes
 * old, else asked of the backend on a fresh session and kept there. Null without a session or URL.
 */
suspend fun liveUrl(
    liveLinks: MutableMap<String, Pair<Long, String>>,
    sessions: SessionStore,
    state: MutableState<Session?>,
    id: String,
): String? {
    val now = System.currentTimeMillis()
    liveLinks[id]?.let { (at, url) -> if (now - at < 600_000L) return url }
    val s = freshSession(sessions, state) ?: return null
    val url = Backend.liveStreamUrl(s, id) ?: return null
    liveLinks[id] = now to url
    return url
}
