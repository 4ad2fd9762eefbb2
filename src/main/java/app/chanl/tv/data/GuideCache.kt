package app.chanl.tv.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.io.File

/**
 * On-disk cache for the guide JSON: one `guide.json` file, written through a
 * temporary file and renamed into place. A null load means no usable cache.
 */
object GuideCache {

    /**
     * Unknown keys are skipped, so extra fields in the JSON do not fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private fun file(context: Context): File = File(context.filesDir, "guide.json")

    suspend fun load(context: Context): List<GuideChannel>? = withContext(Dispatchers.IO) {
        // A missing file, a read error or malformed JSON all yield null instead of throwing.
        runCatching {
            val text = file(context).readText()
            json.decodeFromString<List<GuideChannel>>(text)
        }.getOrNull()
    }

    /**
     * Test-only seam. Loads guide JSON from `debug_guide.json` in the
     * app's files directory.
     *
     * Returns null if the file is missing or can't be decoded.
     */
    suspend fun loadTest(context: Context): List<GuideChannel>? = withContext(Dispatchers.IO) {
        runCatching {
            val f = File(context.filesDir, "debug_guide.json")
            val text = f.readText()
            json.decodeFromString<List<GuideChannel>>(text)
        }.getOrNull()
    }

    /** Returns whether the temporary file could be renamed into place. */
    suspend fun save(context: Context, channels: List<GuideChannel>): Result<Boolean> =
        withContext(Dispatchers.IO) {
            // Write or encode exceptions become a failed Result; a refused rename is a success
            // holding false.
            runCatching {
                val f = file(context)
                // The temporary file sits beside guide.json, so the rename stays within one
                // directory.
                val tmp = File(f.path + ".tmp")
                tmp.writeText(json.encodeToString(ListSerializer(GuideChannel.serializer()), channels))
                tmp.renameTo(f)
            }
        }

    fun clear(context: Context) {
        file(context).delete()
    }
}
