/*
 * Talks to a Supabase backend over HTTP: every call goes through `request`, directly or via
 * `post`, which runs on the IO dispatcher and returns the status code and body text. Most callers
 * then throw `IllegalStateException` through `check` on any status outside 200..299. A TV first
 * calls `startPairing`, then polls `claim` with the poll token until it gets a `Session`. Every
 * later call sends that session's access token. `fresh` keeps the token current: it returns the
 * session as is while more than 120 seconds remain before `expiresAt`, and otherwise calls
 * `refresh`.
 */
package app.chanl.tv.data

import app.chanl.tv.BuildConfig
import app.chanl.tv.streams.Media
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Supabase calls (RPC, plain REST and edge functions) over plain
 * OkHttp and kotlinx-json, without an SDK.
 */
object Backend {

    /**
     * Server fields with no matching property are skipped rather than failing the decode, so
     * response rows can carry extra columns.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Built on first use from `Media.http`'s builder, so it reuses that client's settings and
     * changes only the connect and read timeouts.
     */
    private val client: OkHttpClient by lazy {
        Media.http.newBuilder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    /**
     * True only when both build values are non-blank; `request` does not check this itself.
     */
    val configured: Boolean get() = BuildConfig.SUPABASE_URL.isNotBlank() && BuildConfig.SUPABASE_ANON_KEY.isNotBlank()

    // ------------------------------------------------------------------
    // Pairing
    // ------------------------------------------------------------------

    /** Step 1, sent without a user token. */
    suspend fun startPairing(deviceName: String): PairingCode {
        // No bearer is given, so `request` sends the anon key in `Authorization`.
        val (status, text) = post("/rest/v1/rpc/start_pairing", buildJsonObject {
            put("device_name", deviceName)
        })
        check(status in 200..299) { "HTTP $status" }
        // The RPC answer is read as an array; `first()` throws `NoSuchElementException` when it is
        // empty.
        return json.decodeFromString<List<PairingCode>>(text).first()
    }

    /**
     * Step 2, polled by the caller: pending, linked with a session, or a
     * flow that has to start over.
     */
    suspend fun claim(pollToken: String): ClaimResult {
        val (status, text) = post("/functions/v1/pair-claim", buildJsonObject {
            put("poll_token", pollToken)
        })
        check(status in 200..299) { "HTTP $status" }

        // A body that is not a JSON object throws here. A missing or non-primitive `status` gives
        // null and falls to `Restart`.
        val body = json.parseToJsonElement(text) as JsonObject
        return when ((body["status"] as? JsonPrimitive)?.content) {
            "pending" -> ClaimResult.Pending
            "claimed" -> ClaimResult.Linked(json.decodeFromJsonElement(Session.serializer(), body))
            // Any other status is a dead flow.
            else -> ClaimResult.Restart
        }
    }

    // ------------------------------------------------------------------
    // GoTrue
    // ------------------------------------------------------------------

    /** Null when the server rejects the refresh token (400/401). */
    suspend fun refresh(s: Session): Session? {
        // Sent without a user token, so the anon key is the bearer; the refresh token in the body
        // is the credential.
        val (status, text) = post(
            "/auth/v1/token?grant_type=refresh_token",
            buildJsonObject { put("refresh_token", s.refreshToken) },
        )
        // 400/401: re-link, don't retry.
        if (status == 400 || status == 401) return null
        check(status in 200..299) { "HTTP $status" }

        // `expires_at` is epoch seconds, which is why `fresh` multiplies it by 1000 before
        // comparing with milliseconds.
        val r = json.decodeFromString<Refreshed>(text)
        // `copy` keeps `deviceId` and every other field, replacing only the three token values.
        return s.copy(accessToken = r.accessToken, refreshToken = r.refreshToken, expiresAt = r.expiresAt)
    }

    /** True when the server answers `true`. */
    suspend fun checkIn(s: Session): Boolean {
        val (status, text) = post(
            "/rest/v1/rpc/device_checkin",
            buildJsonObject { put("device", s.deviceId) },
            s.accessToken,
        )
        check(status in 200..299) { "HTTP $status" }
        // Any other body, such as `false` or `null`, returns false rather than throwing.
        return text.trim() == "true"
    }

    /** Refresh only when close to expiry; null means we must re-link. */
    suspend fun fresh(s: Session): Session? =
        if (s.expiresAt * 1000L - System.currentTimeMillis() > 120_000) s else refresh(s)

    // ------------------------------------------------------------------
    // Data
    // ------------------------------------------------------------------

    suspend fun myPluginUrls(s: Session): List<String> {
        // The RPC takes no arguments, so an empty JSON object is posted.
        val (status, text) = post("/rest/v1/rpc/my_plugin_urls", buildJsonObject {}, s.accessToken)
        check(status in 200..299) { "HTTP $status" }
        // Throws if the body is not an array; elements that are not objects or have no `url` key
        // are dropped.
        return json.parseToJsonElement(text).jsonArray.mapNotNull {
            (it as? JsonObject)?.get("url")?.jsonPrimitive?.content
        }
    }

    /** The guide, windowed to 6h back and 48h forward in one round trip. */
    suspend fun myGuide(s: Session): List<GuideChannel> {
        // Read once, so both bounds come from the same instant.
        val now = System.currentTimeMillis()
        val (status, text) = post("/rest/v1/rpc/my_guide", buildJsonObject {
            // 21,600,000 ms is 6 hours back; `Instant.toString` gives ISO-8601 in UTC.
            put("from_ts", Instant.ofEpochMilli(now - 21_600_000L).toString())
            // 172,800,000 ms is 48 hours ahead.
            put("to_ts", Instant.ofEpochMilli(now + 172_800_000L).toString())
        }, s.accessToken)
        check(status in 200..299) { "HTTP $status" }

        // The response text is already read on IO; decoding a large guide is CPU work, so it moves
        // to the Default dispatcher.
        return withContext(Dispatchers.Default) { parseGuide(text) }
    }

    /** Parses the `guide` JSON into [GuideChannel]s; a row without breaks gets default [ChannelBreaks]. */
    fun parseGuide(text: String): List<GuideChannel> =
        json.decodeFromString<List<GuideRow>>(text).map { row ->
            GuideChannel(
                number = row.number,
                name = row.name,
                type = row.type,
                cover = row.coverUrl,
                color = row.color,
                logo = row.logo,
                screenBug = row.screenBug,
                audioLanguage = row.audioLanguage,
                subtitleLanguage = row.subtitleLanguage,
                breaks = row.breaks ?: ChannelBreaks(),
                entries = row.entries,
            )
        }

    /** A live item's stream URL, or null when the answer isn't a string. */
    suspend fun liveStreamUrl(s: Session, feedId: String): String? {
        val (status, text) = post("/rest/v1/rpc/live_stream_url", buildJsonObject {
            put("feed_id", feedId)
        }, s.accessToken)
        check(status in 200..299) { "HTTP $status" }

        // Non-JSON text throws here. A JSON null, number or boolean yields null below.
        val el = json.parseToJsonElement(text)
        return (el as? JsonPrimitive)?.takeIf { it.isString }?.content
    }

    /** Report how long an episode actually is. Upsert on (user, content). */
    suspend fun reportLength(s: Session, contentId: String, seconds: Int) {
        // `updated_at` comes from the device clock, not the server.
        val body = buildJsonObject {
            put("content_id", contentId)
            put("seconds", seconds)
            put("updated_at", Instant.now().toString())
        }
        // `on_conflict` with `merge-duplicates` turns the insert into an upsert on that key pair.
        // `return=minimal` asks for no row in the response.
        val (status, text) = request(
            method = "POST",
            path = "/rest/v1/episode_lengths?on_conflict=user_id,content_id",
            body = body,
            bearer = s.accessToken,
            headers = mapOf("Prefer" to "resolution=merge-duplicates,return=minimal"),
        )
        // Only the first 120 characters of the error body go into the exception message.
        check(status in 200..299) { "HTTP $status: ${text.take(120)}" }
    }

    // ------------------------------------------------------------------
    // Refused videos
    // ------------------------------------------------------------------

    suspend fun refusedVideos(s: Session): Set<String> {
        // Only the `video_id` column is selected, which is all the mapping below reads.
        val (status, text) = request(
            method = "GET",
            path = "/rest/v1/youtube_refusals?select=video_id",
            body = null,
            bearer = s.accessToken,
        )
        check(status in 200..299) { "HTTP $status" }
        // Rows without a `video_id` are dropped; `toSet` collapses any repeats.
        return json.parseToJsonElement(text).jsonArray
            .mapNotNull { (it as? JsonObject)?.get("video_id")?.jsonPrimitive?.content }
            .toSet()
    }

    /**
     * Same upsert pattern as `reportLength`: one row per user and video, merged when it already
     * exists.
     */
    suspend fun reportRefused(s: Session, videoId: String, reason: String, detail: String) {
        val body = buildJsonObject {
            put("video_id", videoId)
            put("reason", reason)
            put("detail", detail)
            put("seen_at", Instant.now().toString())
        }
        val (status, text) = request(
            method = "POST",
            path = "/rest/v1/youtube_refusals?on_conflict=user_id,video_id",
            body = body,
            bearer = s.accessToken,
            headers = mapOf("Prefer" to "resolution=merge-duplicates,return=minimal"),
        )
        check(status in 200..299) { "HTTP $status: ${text.take(120)}" }
    }

    suspend fun clearRefused(s: Session, videoId: String) {
        // The id is put straight into the filter, so it must be exactly 11 of `A-Z`, `a-z`, `0-9`,
        // `_` or `-`. For example, "abc" fails with `IllegalArgumentException` before any request
        // is made.
        require(videoId.matches(Regex("[A-Za-z0-9_-]{11}"))) { "not a video id" }
        val (status, text) = request(
            method = "DELETE",
            path = "/rest/v1/youtube_refusals?video_id=eq.$videoId",
            body = null,
            bearer = s.accessToken,
        )
        check(status in 200..299) { "HTTP $status: ${text.take(120)}" }
    }

    // ------------------------------------------------------------------
    // Plugins
    // ------------------------------------------------------------------

    /** Registers a plugin through the `add_plugin` RPC, sending only the keys in [manifestKeys]. */
    suspend fun addPlugin(s: Session, manifestUrl: String, rawManifest: String) {
        // Throws when the raw manifest is not valid JSON or not an object; keys outside
        // `manifestKeys` are dropped.
        val manifest = (json.parseToJsonElement(rawManifest) as JsonObject)
            .filterKeys { it in manifestKeys }
        val body = buildJsonObject {
            put("manifest_url", manifestUrl)
            // The filtered map is wrapped back into a `JsonObject` so it nests as an object, not a
            // string.
            put("manifest", JsonObject(manifest))
        }
        val (status, text) = post("/rest/v1/rpc/add_plugin", body, s.accessToken)
        check(status in 200..299) { "HTTP $status: ${text.take(120)}" }
    }

    /**
     * Rows come back sorted by ascending `priority`, which is the order `reorderPlugins` sets.
     */
    suspend fun myPlugins(s: Session): List<PluginRow> {
        val (status, text) = request(
            method = "GET",
            path = "/rest/v1/plugins?select=id,priority,enabled,manifest&order=priority.asc",
            body = null,
            bearer = s.accessToken,
        )
        check(status in 200..299) { "HTTP $status" }
        return json.decodeFromString<List<PluginRow>>(text)
    }

    suspend fun setPluginEnabled(s: Session, id: String, enabled: Boolean) {
        // The `eq` filter limits the patch to rows whose `id` equals the given value.
        val (status, text) = request(
            method = "PATCH",
            path = "/rest/v1/plugins?id=eq.$id",
            body = buildJsonObject { put("enabled", enabled) },
            bearer = s.accessToken,
            headers = mapOf("Prefer" to "return=minimal"),
        )
        check(status in 200..299) { "HTTP $status: ${text.take(120)}" }
    }

    /** Sends the plugin ids in their new order to the `reorder_plugins` RPC. */
    suspend fun reorderPlugins(s: Session, ids: List<String>) {
        val (status, text) = post("/rest/v1/rpc/reorder_plugins", buildJsonObject {
            // List order is kept in the JSON array; the RPC reads position as the new order.
            put("ids", JsonArray(ids.map { JsonPrimitive(it) }))
        }, s.accessToken)
        check(status in 200..299) { "HTTP $status: ${text.take(120)}" }
    }

    /** Manifest keys kept when registering a plugin. */
    private val manifestKeys = setOf(
        "id", "name", "version", "description", "logo", "resources", "types", "idPrefixes",
    )

    /**
     * "Unlink": delete this device's row, then log the session out locally.
     * Both steps are best-effort; failures are ignored.
     */
    suspend fun unlink(s: Session) {
        // Exceptions from the delete are swallowed, so the logout below still runs when it fails.
        // A non-2xx status never throws here, because `request` does not check codes.
        runCatching {
            request(
                method = "DELETE",
                path = "/rest/v1/devices?id=eq.${s.deviceId}",
                body = null,
                bearer = s.accessToken,
            )
        }
        // `scope=local` names only this session in the logout call.
        runCatching { request(method = "POST", path = "/auth/v1/logout?scope=local", body = null, bearer = s.accessToken) }
    }

    // ------------------------------------------------------------------
    // HTTP plumbing
    // ------------------------------------------------------------------

    private suspend fun post(path: String, body: JsonObject, bearer: String? = null): Pair<Int, String> =
        request("POST", path, body, bearer)

    /**
     * Returns the raw status and body text and never throws on HTTP status, so each caller decides
     * what codes mean. Network failures still throw.
     */
    private suspend fun request(
        method: String,
        path: String,
        body: JsonObject?,
        bearer: String?,
        headers: Map<String, String> = emptyMap(),
    ): Pair<Int, String> = withContext(Dispatchers.IO) {
        // Paths all start with "/", so a trailing slash on the base is trimmed to avoid a double
        // slash.
        val base = BuildConfig.SUPABASE_URL.trimEnd('/')
        val jsonType = "application/json".toMediaType()

        val req = Request.Builder()
            .url(base + path)
            .apply {
                header("apikey", BuildConfig.SUPABASE_ANON_KEY)
                // Without a user token the anon key doubles as the bearer.
                header("Authorization", "Bearer ${bearer ?: BuildConfig.SUPABASE_ANON_KEY}")
                // `Content-Type` is set only when there is a JSON body to describe.
                if (body != null) header("Content-Type", "application/json")
                // Caller headers are applied after the defaults, and `header` replaces any
                // same-named value, so callers can override them.
                headers.forEach { (k, v) -> header(k, v) }
                // POST and PATCH need a body, so they get an empty one when none is given.
                method(
                    method,
                    body?.toString()?.toRequestBody(jsonType)
                        ?: if (method == "POST" || method == "PATCH") "".toRequestBody(jsonType) else null,
                )
            }
            .build()

        // `execute` blocks, which is why this runs on IO. `use` closes the response, and a missing
        // body becomes "".
        client.newCall(req).execute().use { it.code to (it.body?.string().orEmpty()) }
    }

    /**
     * Every optional column has a default, so guide rows may omit those keys; missing `entries`
     * decode as an empty list.
     */
    @Serializable
    internal data class GuideRow(
        val number: Int,
        val name: String,
        val type: String,
        @SerialName("cover_url") val coverUrl: String? = null,
        val color: String? = null,
        val logo: ChannelLogo? = null,
        @SerialName("screen_bug") val screenBug: ScreenBug? = null,
        @SerialName("audio_language") val audioLanguage: String? = null,
        @SerialName("subtitle_language") val subtitleLanguage: String? = null,
        val breaks: ChannelBreaks? = null,
        val entries: List<GuideEntry> = emptyList(),
    )

    /**
     * Holds only the three token fields; every other key in the refresh response is ignored.
     */
    @Serializable
    private data class Refreshed(
        @SerialName("access_token") val accessToken: String,
        @SerialName("refresh_token") val refreshToken: String,
        @SerialName("expires_at") val expiresAt: Long,
    )
}
