package app.chanl.tv

import androidx.compose.runtime.MutableState
import app.chanl.tv.data.Backend
import app.chanl.tv.data.Session
import app.chanl.tv.data.SessionStore
import app.chanl.tv.streams.YouTube

/** Reports the [refusal]'s reason and detail for [id], re-reading the session at call time.
 *  [id] is taken out of [refused] again when there is no session or the report fails. */
suspend fun reportRefusalOnFreshSession(
    refused: MutableSet<String>,
    id: String,
    sessions: SessionStore,
    sessionState: MutableState<Session?>,
    refusal: YouTube.Refusal,
) {
    val s = freshSession(sessions, sessionState)
    if (s == null) {
        refused.remove(id) // no session to report with -> undo the local mark
        return
    }
    // runCatching turns any exception from the backend call into a failed Result.
    val reported = runCatching { Backend.reportRefused(s, id, refusal.reason, refusal.detail) }
    // A failed report undoes the local mark, as when there is no session.
    if (reported.isFailure) refused.remove(id)
}
