package app.chanl.tv.data

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

/**
 * Make sure each of [wanted] carries a [ToonamiAftermath.Meta].
 * Concurrent but bounded: [gate] limits how many look-ups run at once.
 */
suspend fun ToonamiAftermath.enrich(
    wanted: List<GuideEntry>,
    gate: Semaphore,
): List<Unit?> = coroutineScope {
    // Entries with the same key share one look-up, and keys already in metas are skipped.
    wanted.distinctBy(ToonamiAftermath::key)
        .filter { key(it) !in ToonamiAftermath.metas }
        .map { entry ->
            async {
                // Acquired before try, so release runs only after a successful acquire.
                gate.acquire()
                try {
                    // A null result stores nothing, so that key is tried again on a later call.
                    lookUp(entry)?.let { ToonamiAftermath.metas[key(entry)] = it }
                } finally {
                    gate.release()
                }
            }
        }
        .awaitAll()
}
