package app.chanl.tv.data

import android.util.Log
import app.chanl.tv.data.ToonamiAftermath.Media
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Fetches up to 200 blocks of the schedule [name], starting six hours back.
 * Returns null when the request or parsing fails.
 */
suspend fun ToonamiAftermath.fetch(name: String): List<Media>? = withContext(Dispatchers.IO) {
    // Any failure, including a bad URL or parse error, becomes null instead of propagating.
    runCatching {
        val url = "http://api.toonamiaftermath.com:3000/media".toHttpUrl().newBuilder()
            .addQueryParameter("scheduleName", name)
            .addQueryParameter("dateString", Instant.now().minusSeconds(6 * 3600).toString())
            .addQueryParameter("count", "200")
            .build()
        parse(get(url.toString()))
    }.getOrElse {
        Log.w("chanl", "Toonami Aftermath schedule failed: ${it.message}")
        null
    }
}
