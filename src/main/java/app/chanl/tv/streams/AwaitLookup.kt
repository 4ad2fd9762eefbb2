package app.chanl.tv.streams

import android.util.Log
import kotlinx.coroutines.CompletableDeferred

/**
 * Waits for the early answer, re-orders its streams by the viewer's
 * remembered picks, logs when that changes the first stream, and warms
 * the first stream only.
 */
internal suspend fun StreamResolver.AwaitLookup(
    early: CompletableDeferred<Resolution>,
    id: String,
): Resolution {
    val resolution = early.await()
    // Without picks, the resolution's own order stands.
    val ordered = picks?.order(id, resolution.streams) ?: resolution.streams
    // Identity compare, so only a different first object is logged; two empty lists compare null
    // to null.
    if (ordered.firstOrNull() !== resolution.streams.firstOrNull()) {
        val first = ordered.first()
        Log.i("chanl-streams", "$id remembered release first: ${first.addonName}: ${first.releaseName}")
    }
    // Only the first stream is warmed; the rest keep their order.
    return resolution.copy(streams = ordered.take(1).map { warm(it) } + ordered.drop(1))
}
