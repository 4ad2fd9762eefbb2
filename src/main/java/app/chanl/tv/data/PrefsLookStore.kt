/*
 * Stores the whole list of saved looks as one JSON array under the "looks" key of the shared
 * "chanl" preferences file; save replaces the list and all reads it back.
 */
package app.chanl.tv.data

import android.content.Context
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Saved looks, kept in SharedPreferences. */
class PrefsLookStore(context: Context) : LookStore {
    private val sp = context.getSharedPreferences("chanl", Context.MODE_PRIVATE)
    private val ser = ListSerializer(Look.serializer())

    /**
     * A missing key and JSON that fails to decode both yield an empty list.
     */
    override fun all(): List<Look> =
        sp.getString("looks", null)?.let { runCatching { json.decodeFromString(ser, it) }.getOrNull() } ?: emptyList()

    override fun save(looks: List<Look>) {
        sp.edit().putString("looks", json.encodeToString(ser, looks)).apply()
    }

    private companion object {
        /**
         * Unknown keys are skipped, so entries with fields that Look doesn't declare still decode.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}
