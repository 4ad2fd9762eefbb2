// Stands in for the app's Supabase-style backend (every path data/Backend.kt calls): pairing codes
// with expiry and their claim (the web page's part: approve(), or POST /link?code=), GoTrue tokens,
// refresh and logout, my_guide built from the account's channels around the asked window,
// my_plugin_urls and the plugins table, live_stream_url, episode_lengths, youtube_refusals and
// devices. All state is in memory; live feeds other than Toonami's are served as a WAV tone.
package app.chanl.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object BackendStub {
    /** Lifetimes in seconds of a pairing code and of an access token; tests may shorten them. */
    @Volatile var codeSeconds = 600L
    @Volatile var tokenSeconds = 3600L

    private class Pairing(val code: String, val poll: String, val device: String, val expiresAt: Long) {
        var email: String? = null
    }
    private class Grant(val email: String, val device: String, val expiresAt: Long)
    class Plugin(val id: String, val url: String, val manifest: JsonObject, var enabled: Boolean, var priority: Int)

    /** A channel repeating [cycle] (minutes, entry without start/end) from the epoch on. */
    class Channel(val number: Int, val name: String, val type: String, val color: String, val cycle: List<Pair<Int, JsonObject>>)

    class Account(val email: String) {
        val devices = mutableSetOf<String>()
        val channels = defaultChannels()
        val plugins = mutableListOf<Plugin>()
        val lengths = mutableMapOf<String, Int>()
        val refusals = mutableMapOf<String, JsonObject>()
    }

    private val pairings = mutableMapOf<String, Pairing>() // by poll token
    private val access = mutableMapOf<String, Grant>()
    private val refresh = mutableMapOf<String, Grant>()
    val accounts = mutableMapOf<String, Account>()
    private val json = Json

    fun register(server: HttpServer) {
        for (p in listOf("/rest/v1/", "/functions/v1/", "/auth/v1/", "/link")) {
            server.createContext(p) { ex -> runCatching { handle(ex) }.onFailure { StubServer.send(ex, 500, """{"message":"${it.message}"}""") } }
        }
        server.createContext("/live/") { ex -> Tone.serve(ex, 30) }
    }

    /** The newest code still open, as the TV shows it. */
    @Synchronized fun latestCode(): String? =
        pairings.values.filter { it.email == null && it.expiresAt > now() }.maxByOrNull { it.expiresAt }?.code

    /** What a signed-in person does on the link page: approve [code] for [email]. */
    @Synchronized fun approve(code: String, email: String = "viewer@example.com"): Boolean {
        val p = pairings.values.firstOrNull { it.code == code.replace(" ", "") && it.email == null && it.expiresAt > now() }
            ?: return false
        p.email = email
        accounts.getOrPut(email) { Account(email) }.devices += p.device
        return true
    }

    private fun now() = System.currentTimeMillis() / 1000

    @Synchronized private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val text = StubServer.body(ex)
        val body = if (text.isBlank()) JsonObject(emptyMap()) else json.parseToJsonElement(text) as? JsonObject ?: JsonObject(emptyMap())
        fun str(k: String) = (body[k] as? JsonPrimitive)?.content
        when (path) {
            "/link" -> return StubServer.send(ex, if (approve(q["code"].orEmpty(), q["email"] ?: "viewer@example.com")) 200 else 404, "{}")
            "/rest/v1/rpc/start_pairing" -> {
                val code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")
                val p = Pairing(code, UUID.randomUUID().toString(), "dev-" + UUID.randomUUID().toString().take(8), now() + codeSeconds)
                pairings[p.poll] = p
                return StubServer.send(ex, 200, """[{"code":"$code","poll_token":"${p.poll}","expires_at":"${Instant.ofEpochSecond(p.expiresAt)}"}]""")
            }
            "/functions/v1/pair-claim" -> {
                val p = pairings[str("poll_token")]
                if (p == null || p.expiresAt <= now()) return StubServer.send(ex, 200, """{"status":"expired"}""")
                val email = p.email ?: return StubServer.send(ex, 200, """{"status":"pending"}""")
                pairings.remove(p.poll)
                return StubServer.send(ex, 200, tokens(email, p.device, "claimed"))
            }
            "/auth/v1/token" -> {
                // Only refresh_token in the body is read. GoTrue's token endpoint also needs
                // grant_type=refresh_token in the query, which this stub ignores. The old refresh
                // token is consumed here, so each can be used once.
                val g = refresh.remove(str("refresh_token"))
                if (g == null || accounts[g.email]?.devices?.contains(g.device) != true) {
                    return StubServer.send(ex, 400, """{"error":"invalid_grant"}""")
                }
                return StubServer.send(ex, 200, tokens(g.email, g.device, null))
            }
        }
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val grant = access[bearer]?.takeIf { it.expiresAt > now() }
            ?: return StubServer.send(ex, 401, """{"message":"JWT expired or invalid"}""")
        val acc = accounts.getOrPut(grant.email) { Account(grant.email) }
        val m = ex.requestMethod
        when {
            path == "/auth/v1/logout" -> {
                // Access tokens here are opaque keys checked against this map, so logout cuts them
                // off at once. Supabase's signed JWT access tokens stay valid after a sign-out
                // until they expire.
                access.remove(bearer)
                refresh.values.removeIf { it.device == grant.device }
                StubServer.send(ex, 204, "")
            }
            path == "/rest/v1/devices" && m == "DELETE" -> {
                val id = q["id"]?.removePrefix("eq.")
                acc.devices.remove(id)
                access.values.removeIf { it.device == id }
                StubServer.send(ex, 204, "")
            }
            path == "/rest/v1/rpc/device_checkin" -> StubServer.send(ex, 200, (str("device") in acc.devices).toString())
            path == "/rest/v1/rpc/my_guide" ->
                StubServer.send(ex, 200, guide(acc, Instant.parse(str("from_ts")).toEpochMilli(), Instant.parse(str("to_ts")).toEpochMilli()).toString())
            path == "/rest/v1/rpc/live_stream_url" ->
                StubServer.send(ex, 200, feedUrl(str("feed_id"))?.let { JsonPrimitive(it).toString() } ?: "null")
            path == "/rest/v1/rpc/my_plugin_urls" ->
                StubServer.send(ex, 200, JsonArray(acc.plugins.filter { it.enabled }.sortedBy { it.priority }
                    .map { buildJsonObject { put("url", it.url) } }).toString())
            path == "/rest/v1/rpc/add_plugin" -> {
                val id = "p" + UUID.randomUUID().toString().take(8)
                acc.plugins += Plugin(id, str("manifest_url")!!, body["manifest"]!!.jsonObject, true, (acc.plugins.maxOfOrNull { it.priority } ?: -1) + 1)
                StubServer.send(ex, 200, JsonPrimitive(id).toString())
            }
            path == "/rest/v1/rpc/reorder_plugins" -> {
                body["ids"]!!.jsonArray.forEachIndexed { i, id -> acc.plugins.firstOrNull { it.id == id.jsonPrimitive.content }?.priority = i }
                StubServer.send(ex, 204, "")
            }
            path == "/rest/v1/plugins" && m == "GET" -> StubServer.send(ex, 200, JsonArray(acc.plugins.sortedBy { it.priority }.map {
                buildJsonObject { put("id", it.id); put("priority", it.priority); put("enabled", it.enabled); put("manifest", it.manifest) }
            }).toString())
            path == "/rest/v1/plugins" && m == "PATCH" -> {
                // A row that matches no plugin gives 404 here, whereas PostgREST answers a PATCH
                // that updates nothing with success.
                val row = acc.plugins.firstOrNull { it.id == q["id"]?.removePrefix("eq.") } ?: return StubServer.send(ex, 404, "{}")
                row.enabled = (body["enabled"] as JsonPrimitive).content.toBoolean()
                StubServer.send(ex, 204, "")
            }
            path == "/rest/v1/episode_lengths" -> {
                acc.lengths[str("content_id")!!] = body["seconds"]!!.jsonPrimitive.int
                StubServer.send(ex, 201, "")
            }
            path == "/rest/v1/youtube_refusals" -> when (m) {
                "GET" -> StubServer.send(ex, 200, JsonArray(acc.refusals.keys.map { buildJsonObject { put("video_id", it) } }).toString())
                "POST" -> { acc.refusals[str("video_id")!!] = body; StubServer.send(ex, 201, "") }
                else -> { acc.refusals.remove(q["video_id"]?.removePrefix("eq.")); StubServer.send(ex, 204, "") }
            }
            else -> StubServer.send(ex, 404, """{"message":"no route $m $path"}""")
        }
    }

    /** A new token pair for the device; [status] is added for the pair-claim answer. */
    private fun tokens(email: String, device: String, status: String?): String {
        val g = Grant(email, device, now() + tokenSeconds)
        val a = UUID.randomUUID().toString()
        val r = UUID.randomUUID().toString()
        access[a] = g
        refresh[r] = g
        return buildJsonObject {
            if (status != null) put("status", status)
            put("access_token", a); put("refresh_token", r); put("expires_at", g.expiresAt)
            put("device_id", device); put("email", email)
        }.toString()
    }

    /** Toonami feeds at the paths the app's feed pattern reads; others as a tone. */
    private fun feedUrl(id: String?): String? = when {
        id == null -> null
        id.startsWith("ta-") -> "${StubServer.url}/${id.removePrefix("ta-")}/playlist.m3u8"
        else -> "${StubServer.url}/live/$id.wav"
    }

    /** The account's channels with the entries of their cycles that overlap [fromMs, toMs). */
    private fun guide(acc: Account, fromMs: Long, toMs: Long): JsonArray = buildJsonArray {
        for (ch in acc.channels) add(buildJsonObject {
            put("number", ch.number); put("name", ch.name); put("type", ch.type); put("color", ch.color)
            put("entries", buildJsonArray {
                val cycleMs = ch.cycle.sumOf { it.first } * 60_000L
                var t = Math.floorDiv(fromMs, cycleMs) * cycleMs
                while (t < toMs) for ((min, e) in ch.cycle) {
                    val end = t + min * 60_000L
                    if (end > fromMs && t < toMs) add(JsonObject(e + mapOf("start" to JsonPrimitive(Instant.ofEpochMilli(t).toString()), "end" to JsonPrimitive(Instant.ofEpochMilli(end).toString()))))
                    t = end
                }
            })
        })
    }

    private fun entry(vararg kv: Pair<String, Any>): JsonObject = JsonObject(kv.associate { (k, v) ->
        k to when (v) { is Number -> JsonPrimitive(v); is JsonElement -> v; else -> JsonPrimitive(v.toString()) }
    })

    private fun clips(vararg ids: String): JsonArray = JsonArray(ids.map { entry("v" to it, "s" to 150.0) })

    private fun defaultChannels() = mutableListOf(
        Channel(1, "Stub Live", "live", "#2a9d8f", listOf(60 to entry("kind" to "live", "label" to "Stub Live", "feedId" to "stub-live"))),
        Channel(2, "Toonami Aftermath", "live", "#e76f51", listOf(360 to entry("kind" to "live", "label" to "Toonami Aftermath", "feedId" to "ta-est"))),
        Channel(3, "Toonami Aftermath West", "live", "#f4a261", listOf(360 to entry("kind" to "live", "label" to "Toonami Aftermath", "feedId" to "ta-pst"))),
        Channel(4, "Stub Movies", "loop", "#264653", listOf(
            55 to entry("kind" to "program", "label" to "Movie", "id" to "tt9000001", "type" to "movie", "title" to "The Long Signal", "year" to 2001, "blockId" to "b1"),
            5 to entry("kind" to "filler", "label" to "Up next: Night Shift", "clips" to clips("aaaaaaaaaa1", "aaaaaaaaaa2")),
            60 to entry("kind" to "program", "label" to "Series", "id" to "tt9000002:1:1", "type" to "series", "show" to "Night Shift",
                "title" to "Pilot", "season" to 1, "episode" to 1, "blockId" to "b1"),
        )),
    )
}
