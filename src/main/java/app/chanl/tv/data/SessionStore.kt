package app.chanl.tv.data

import android.content.Context
import kotlinx.serialization.json.Json

/** Keeps the session across starts, as JSON under "session" in the "chanl" preferences. */
class SessionStore(context: Context) {
    private val sp = context.getSharedPreferences("chanl", Context.MODE_PRIVATE)

    /** The stored session, or null when none is stored or it can't be read. */
    fun load(): Session? =
        sp.getString("session", null)?.let { runCatching { Json.decodeFromString(Session.serializer(), it) }.getOrNull() }

    fun save(s: Session) {
        sp.edit().putString("session", Json.encodeToString(Session.serializer(), s)).apply()
    }

    fun clear() {
        sp.edit().remove("session").apply()
    }
}
