package app.chanl.tv.streams

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay

/** Wake [AskCoordinator.answerEarly] once [graceMs] has passed, unless the
 *  early answer is already complete. */
internal suspend fun StreamResolver.GraceAnswer(
    results: Array<Result<List<Stream>>?>,
    early: CompletableDeferred<Resolution>,
    id: String,
    targets: List<InstalledAddon>,
    prefs: StreamPrefs,
) {
    delay(graceMs)
    // The delay stays outside the lock; the completion check and answerEarly share one locked
    // block.
    synchronized(results) { if (!early.isCompleted) AskCoordinator.answerEarly(id, results, targets, early, prefs) }
}
