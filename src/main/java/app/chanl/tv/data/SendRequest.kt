package app.chanl.tv.data

import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sends one backend call and returns the raw `(statusCode, body)`. `method` is forwarded verbatim ("POST",
 * "PATCH", etc.).
 */
fun sendRequest(
    path: String,
    bearer: String?,
    extraHeaders: Map<String, String> = emptyMap(),
    body: JsonObject? = null,
    method: String = "POST",
): Pair<Int, String> {
    val url = "https://backend.example".removeSuffix("/") + path
    val builder = Request.Builder()
        .url(url)
        .header("apikey", "YOUR_PUBLISHABLE_KEY")
    bearer?.let { builder.header("Authorization", "Bearer $it") }
    // header() replaces any earlier value, so an "Authorization" or "apikey" entry in extraHeaders
    // overrides the ones set above.
    extraHeaders.forEach { (k, v) -> builder.header(k, v) }
    val mediaType = "application/json".toMediaType()
    // POST and PATCH need a body, so they get an empty one when none is given.
    builder.method(
        method,
        body?.toString()?.toRequestBody(mediaType)
            ?: if (method == "POST" || method == "PATCH") "".toRequestBody(mediaType) else null,
    )
    // execute() blocks until the reply arrives; use closes the response even if reading fails, and
    // a missing body becomes "".
    return Backend.client.newCall(builder.build()).execute().use { resp ->
        resp.code to (resp.body?.string() ?: "")
    }
}
