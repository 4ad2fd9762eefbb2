package app.chanl.tv.streams

import android.util.Log
import java.util.concurrent.CancellationException
import kotlin.collections.eachCount
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

internal suspend fun addonSubtitleLookup(
    resolver: StreamResolver,
    addon: InstalledAddon,
    type: String,
    path: String,
    id: String,
): List<ExternalSubtitle> {
    // runCatching also traps cancellation, which the check below rethrows.
    val subs = runCatching {
        withTimeout(resolver.timeoutMs) { addonSubtitlesFetch(addon, type, path, resolver) }
    }
    // Real cancellation propagates; a timeout only counts as a failed addon.
    subs.exceptionOrNull()?.let { if (it is CancellationException && it !is TimeoutCancellationException) throw it }
    // Logs per-language counts such as {en=3, fr=1}, or the error message, else its class name.
    Log.i(
        "chanl-subs",
        "$id ${addon.name}: " + (
            subs.getOrNull()?.let { SubtitleLanguageGrouping(it).eachCount() }
                ?: "failed: " + (subs.exceptionOrNull()?.let { it.message ?: it::class.java.simpleName })
        ),
    )
    // A failed or timed-out addon contributes no subtitles.
    return subs.getOrDefault(emptyList())
}
