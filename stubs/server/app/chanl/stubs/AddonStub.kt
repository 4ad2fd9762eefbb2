// Stand-in for the user's stream addons (manifest, stream and subtitle JSON over HTTP, and the
// media files their streams point at). Each addon under /addon/{key}/ holds, in memory, the files
// it offers per id (ids it doesn't list get one file of its default length) and the subtitle
// languages it has; the media are WAV tones the stub makes, served with Range/206 answers.
package app.chanl.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.sin

object AddonStub {
    class Addon(val name: String) {
        /** Id -> the lengths in seconds of the files offered for it. */
        val files = ConcurrentHashMap<String, List<Int>>()
        @Volatile var defaultS = 1800
        val subtitleLangs = mutableListOf("eng")
        /** Answers to stream requests wait this long; a status other than 200 answers every request. */
        @Volatile var delayMs = 0L
        @Volatile var status = 200

        fun lengths(id: String) = files[id] ?: listOf(defaultS)
    }

    val addons = ConcurrentHashMap<String, Addon>()

    /** Manifest URLs of the addons, in key order. */
    fun manifests(): String = addons.keys.sorted().joinToString(",") { "${StubServer.url}/addon/$it/manifest.json" }

    fun register(server: HttpServer) {
        addons.getOrPut("a") { Addon("Stub A") }
        addons.getOrPut("b") { Addon("Stub B").apply { subtitleLangs += "spa" } }
        if (System.getProperty("chanl.devAddons").isNullOrEmpty()) System.setProperty("chanl.devAddons", manifests())
        server.createContext("/addon/") { ex -> runCatching { answer(ex) }.onFailure { ex.close() } }
    }

    private fun answer(ex: HttpExchange) {
        // /addon/{key}/{what}/...
        val parts = ex.requestURI.path.removePrefix("/addon/").split('/')
        val addon = addons[parts[0]] ?: return StubServer.send(ex, 404, "{}")
        val base = "${StubServer.url}/addon/${parts[0]}"
        if (addon.status != 200) return StubServer.send(ex, addon.status, "{}")
        when (parts.getOrNull(1)) {
            "manifest.json" -> StubServer.send(ex, 200, """{"id":"stub.${parts[0]}","name":"${addon.name}","version":"1",""" +
                """"resources":["stream",{"name":"subtitles","types":["movie","series"],"idPrefixes":["tt"]}],""" +
                """"types":["movie","series"],"idPrefixes":["tt"]}""")
            "stream" -> {
                Thread.sleep(addon.delayMs)
                val id = parts[3].removeSuffix(".json")
                val streams = addon.lengths(id).mapIndexed { i, s ->
                    """{"name":"${addon.name}","url":"$base/media/$id/$i/$s.wav","fileIdx":$i,"behaviorHints":{"videoSize":${Tone.size(s)}}}"""
                }
                StubServer.send(ex, 200, """{"streams":[${streams.joinToString(",")}]}""")
            }
            // subtitles/{type}/{id}.json or subtitles/{type}/{id}/videoHash=..&videoSize=..&filename=...json
            "subtitles" -> {
                val id = parts[3].removeSuffix(".json")
                val subs = addon.subtitleLangs.map { """{"id":"$id-$it","url":"$base/subs/$id/$it.srt","lang":"$it"}""" }
                StubServer.send(ex, 200, """{"subtitles":[${subs.joinToString(",")}]}""")
            }
            "subs" -> StubServer.send(ex, 200, "1\n00:00:01,000 --> 00:00:04,000\n${addon.name} ${parts[2]} (${parts[3].removeSuffix(".srt")})\n\n".toByteArray(), "text/plain")
            "media" -> Tone.serve(ex, parts[4].removeSuffix(".wav").toInt())
            else -> StubServer.send(ex, 404, "{}")
        }
    }
}

/** A 440 Hz tone as 8 kHz 8-bit mono WAV of a set length, made byte by byte for any range asked. */
object Tone {
    private const val RATE = 8_000

    fun size(seconds: Int): Long = 44L + seconds.toLong() * RATE

    private fun header(seconds: Int): ByteArray {
        val data = seconds * RATE
        fun le(v: Int, n: Int) = ByteArray(n) { (v shr (8 * it)).toByte() }
        return "RIFF".toByteArray() + le(36 + data, 4) + "WAVEfmt ".toByteArray() + le(16, 4) + le(1, 2) + le(1, 2) +
            le(RATE, 4) + le(RATE, 4) + le(1, 2) + le(8, 2) + "data".toByteArray() + le(data, 4)
    }

    private fun byteAt(header: ByteArray, p: Long): Byte =
        if (p < 44) header[p.toInt()] else (128 + 60 * sin(2 * Math.PI * 440 * (p - 44) / RATE)).toInt().toByte()

    /** Answers the whole file, or the asked `Range: bytes=a-b` with 206 and Content-Range. */
    fun serve(ex: HttpExchange, seconds: Int) {
        val total = size(seconds)
        val range = ex.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-(\\d*)").find(it) }
        val from = range?.groupValues?.get(1)?.toLong() ?: 0L
        val to = (range?.groupValues?.get(2)?.toLongOrNull() ?: (total - 1)).coerceAtMost(total - 1)
        if (from >= total) {
            ex.responseHeaders.add("Content-Range", "bytes */$total")
            return StubServer.send(ex, 416, ByteArray(0))
        }
        ex.responseHeaders.add("Content-Type", "audio/wav")
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        if (range != null) ex.responseHeaders.add("Content-Range", "bytes $from-$to/$total")
        ex.sendResponseHeaders(if (range != null) 206 else 200, to - from + 1)
        val header = header(seconds)
        try {
            ex.responseBody.use { out ->
                val buf = ByteArray(64 * 1024)
                var p = from
                while (p <= to) {
                    val n = minOf(buf.size.toLong(), to - p + 1).toInt()
                    for (i in 0 until n) buf[i] = byteAt(header, p + i)
                    out.write(buf, 0, n)
                    p += n
                }
            }
        } catch (e: IOException) {
            // The client read what it wanted and hung up.
        }
    }
}
