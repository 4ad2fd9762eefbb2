package app.chanl.tv.streams

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

/** Wake [AskCoordinator.consider] once [lastGoodWaitMs] has passed. */
internal suspend fun StreamResolver.LastGoodConsider(
    results: Array<Result<List<Stream>>?>,
    early: CompletableDeferred<Resolution>,
    hold: Pair<Int, Boolean>,
    targets: List<InstalledAddon>,
    grace: Ref.ObjectRef<Job?>,
    scope: CoroutineScope,
    started: Long,
    prefs: StreamPrefs,
    id: String,
) {
    // The delay runs outside the lock, so arrivals can record results while this waits.
    delay(lastGoodWaitMs)
    // consider() reads and writes the shared results, so it runs under their lock.
    synchronized(results) {
        // Unlike GraceAnswer, this calls consider() even when early is already complete.
        AskCoordinator.consider(early, results, hold, targets, grace, scope, started, this, prefs, id)
    }
}
