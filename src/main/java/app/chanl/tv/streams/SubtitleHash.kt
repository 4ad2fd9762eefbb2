package app.chanl.tv.streams

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * A content hash of a remote file: its size plus the little-endian 64-bit
 * sums of its first and last chunk, fetched with ranged requests that carry
 * the caller's own headers.
 */
object SubtitleHash {

    data class Result(val hash: String, val size: Long)

    // Bytes hashed from each end. A file shorter than two chunks yields no hash.
    private const val CHUNK = 64 * 1024L

    /** Null on any failure or when the file is too short or its size unknown. */
    suspend fun of(url: String, headers: Map<String, String>): Result? =
        withContext(Dispatchers.IO) {
            runCatching {
                // The first request also learns the file's total size, which decides whether the
                // tail is fetched at all. A 128 KiB file qualifies; its two chunks simply overlap
                // nothing.
                val (head, size) = read(url, headers, 0, CHUNK)
                if (size != null && size >= 2 * CHUNK) {
                    // For a 200000-byte file this asks for bytes 134464-199999.
                    val tail = read(url, headers, size - CHUNK, CHUNK).first
                    // The sum wraps on overflow, and %016x prints a negative Long as its
                    // two's-complement bits, so the hash is always 16 hex digits.
                    val hash = "%016x".format(size + sum(head) + sum(tail))
                    Result(hash, size)
                } else {
                    null
                }
            }.getOrNull()
        }

    /**
     * One ranged GET, read to the byte. Returns the bytes and the file's
     * total length from Content-Range (null when it was not sent or is not
     * a number). Anything but a 206 answer is an error.
     */
    private fun read(
        url: String,
        headers: Map<String, String>,
        from: Long,
        length: Long,
    ): Pair<ByteArray, Long?> {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "chanl/0.1 (Android TV)")
            .apply { headers.forEach { (name, value) ->
                if (!name.equals("Range", ignoreCase = true)) header(name, value)
            } }
            .header("Range", "bytes=$from-${from + length - 1}")
            .build()
        // The shared client, with a short call timeout.
        Media.http.newBuilder().callTimeout(8, TimeUnit.SECONDS).build()
            .newCall(request).execute().use { response ->
                if (response.code != 206) {
                    throw IllegalStateException("no ranges (HTTP ${response.code})")
                }
                // "bytes 0-65535/200000" gives 200000. An unknown total, "*", gives null.
                val total = response.header("Content-Range")
                    ?.substringAfterLast('/')?.toLongOrNull()
                val bytes = response.body!!.byteStream().use { stream ->
                    val out = ByteArray(length.toInt())
                    var got = 0
                    while (got < out.size) {
                        val read = stream.read(out, got, out.size - got)
                        if (read < 0) break
                        got += read
                    }
                    // A 206 answer with fewer bytes than asked fails rather than hashing a partial
                    // chunk.
                    if (got != out.size) throw IllegalStateException("short read")
                    out
                }
                return bytes to total
            }
    }

    /** Sum of the bytes read as little-endian 64-bit words, wrapping on overflow. */
    private fun sum(bytes: ByteArray): Long {
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        var total = 0L
        // The chunk length is a multiple of 8, so no trailing bytes are left unsummed.
        while (buffer.remaining() >= 8) total += buffer.long
        return total
    }
}
