package app.chanl.tv.streams

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred

/** Fetches one addon's streams within [timeoutMs] and reports the outcome,
 *  success or failure, through [AskCoordinator.arrived].
 *
 *  A timeout is not an outer cancellation: a TimeoutCancellationException
 *  counts as a failed arrival. Any other cancellation is rethrown so the
 *  coroutine unwinds. */
internal suspend fun StreamResolver.PendingFetch(
    addon: InstalledAddon,
    type: String,
    id: String,
    i: Int,
    targets: List<InstalledAddon>,
    prefs: StreamPrefs,
    got: Array<Result<List<Stream>>?>,
    early: CompletableDeferred<Resolution>,
    hold: Pair<Int, Boolean>,
    grace: Ref.ObjectRef<Job?>,
    scope: CoroutineScope,
    started: Long,
): Result<List<Stream>> {
    // withTimeout bounds the fetch and the JSON decoding together; runCatching also catches
    // cancellations, sorted out below.
    val result = runCatching { withTimeout(timeoutMs) { FetchStreams(addon, type, id) } }
    val e = result.exceptionOrNull()
    // An outer cancellation is rethrown before arrived(), so a cancelled ask records no result.
    if (e is CancellationException && e !is TimeoutCancellationException) throw e
    // Every other outcome (success, timeout or error) is reported once, at index i.
    AskCoordinator.arrived(targets, this, id, prefs, got, early, hold, grace, scope, started, i, result)
    return result
}
