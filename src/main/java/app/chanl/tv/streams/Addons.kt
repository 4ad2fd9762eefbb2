/*
 * Loads addon manifests concurrently: each configured URL is reduced to a base, its manifest.json
 * is fetched over HTTP on the IO dispatcher, and the result is decoded into an InstalledAddon that
 * carries its list index as rank. Failures for each URL, including timeouts, are caught and
 * reported as numbered messages instead of aborting the batch.
 */
package app.chanl.tv.streams

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/** Fetches addon manifests for a set of configured manifest URLs. */
object Addons {
    /**
     * Unknown manifest keys are skipped rather than failing the decode, and InstalledAddon reuses
     * this instance.
     */
    val json = Json { ignoreUnknownKeys = true }

    /** Convert a manifest.json URL to the addon's base URL. */
    fun base(url: String): String =
        url.trim().removeSuffix("/").removeSuffix("/manifest.json")

    /** Fetch all manifests (rank order = configured order). Failures are collected, not fatal. */
    suspend fun load(manifestUrls: List<String>, timeoutMs: Long = 12_000): LoadedAddons =
        coroutineScope {
            val results = manifestUrls.mapIndexed { idx, url ->
                async(Dispatchers.IO) {
                    // runCatching also catches the TimeoutCancellationException from withTimeout,
                    // so one slow addon becomes a failure entry without cancelling the others.
                    runCatching {
                        withTimeout(timeoutMs) {
                            val text = get("${base(url)}/manifest.json", timeoutMs)
                            val m = json.decodeFromString<Manifest>(text)
                            InstalledAddon(url, m, idx)
                        }
                    }
                }
            }.awaitAll()
            // The results keep input order, and failure numbering starts at 1, so an error at
            // index 0 is reported as plugin #1.
            LoadedAddons(
                addons = results.mapNotNull { it.getOrNull() },
                failures = results.mapIndexedNotNull { i, r ->
                    r.exceptionOrNull()?.let { "plugin #${i + 1}: ${it.message ?: it.javaClass.simpleName}" }
                },
            )
        }

    suspend fun get(url: String, timeoutMs: Long): String = withContext(Dispatchers.IO) {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            // The same budget applies separately to connecting and to reading, inside the overall
            // withTimeout.
            connectTimeout = timeoutMs.toInt()
            readTimeout = timeoutMs.toInt()
            setRequestProperty("User-Agent", "chanl/0.1 (Android TV)")
        }
        try {
            if (conn.responseCode !in 200..299) error("HTTP ${conn.responseCode}")
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }
}
