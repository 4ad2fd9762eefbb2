package app.chanl.tv

import androidx.compose.runtime.MutableState
import app.chanl.tv.data.Backend
import app.chanl.tv.data.Session
import app.chanl.tv.data.SessionStore
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** One refresh at a time: a refresh token is good for one use. */
private val refreshing = Mutex()

/**
 * The current session, refreshed through [Backend.fresh] when close to expiry and then kept in
 * [sessions] and [state]. A refused refresh forgets the session in both (re-link); null without a
 * session, after a refusal, or when the refresh fails for another reason.
 */
suspend fun freshSession(sessions: SessionStore, state: MutableState<Session?>): Session? = refreshing.withLock {
    val s = state.value ?: return null
    val f = runCatching { Backend.fresh(s) }.getOrElse { return null }
    if (f == null) {
        sessions.clear()
        state.value = null
    } else if (f != s) {
        sessions.save(f)
        state.value = f
    }
    f
}
