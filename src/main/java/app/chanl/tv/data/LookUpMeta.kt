package app.chanl.tv.data

import android.util.Log
import app.chanl.tv.data.ToonamiAftermath.Meta
import app.chanl.tv.data.ToonamiAftermath.MetaReply
import app.chanl.tv.data.ToonamiAftermath.Metas
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Search Cinemeta for one show, then fetch its full meta object. */
suspend fun ToonamiAftermath.lookUp(entry: GuideEntry): Meta? = withContext(Dispatchers.IO) {
    try {
        val type = entry.type ?: "series"
        // URLEncoder does form encoding, turning spaces into '+'; the URL path needs %20.
        val term = URLEncoder.encode(entry.show, "UTF-8").replace("+", "%20")

        val found = json.decodeFromString<Metas>(
            get("https://v3-cinemeta.strem.io/catalog/$type/top/search=$term.json")
        ).metas
        // When pick finds no match, NONE is returned and cached by enrich, so the show is not
        // searched again.
        pick(entry.show!!, entry.year, found)?.let { match ->
            json.decodeFromString<MetaReply>(get("https://v3-cinemeta.strem.io/meta/$type/${match.id}.json")).meta
        } ?: NONE   // searched and found nothing — remember that
    } catch (t: Throwable) {
        Log.w("chanl", "Toonami Aftermath: no details for ${entry.show}: ${t.message}")
        // Unlike NONE, null is not cached.
        null        // failed this time — try again later
    }
}
