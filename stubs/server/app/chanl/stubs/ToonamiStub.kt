// Stands in for the Toonami Aftermath schedule API (GET /ta/media?scheduleName=&dateString=&count=)
// and for Cinemeta (/cinemeta/catalog/{type}/top/search={term}.json, /cinemeta/meta/{type}/{id}.json),
// both answered from one in-memory catalogue of shows; schedules run the shows in half-hour slots.
// Points the app's fixed hosts at this server (chanl.toonamiUrl, chanl.toonamiHost, chanl.cinemetaUrl).
package app.chanl.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.URLDecoder
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object ToonamiStub {
    class Show(val id: String, val name: String, val year: Int, val episodes: Int)

    val shows = listOf(
        Show("tt9100001", "Moon Patrol Zeta", 1999, 26),
        Show("tt9100002", "Iron Ronin", 2003, 13),
        Show("tt9100003", "Signal Lost", 2008, 24),
        Show("tt9100004", "Slime Time Live", 2000, 40),
    )
    /** Schedule name to the shows it cycles through. */
    val schedules = mutableMapOf(
        "Toonami Aftermath EST" to shows.take(3),
        "Snickelodeon EST" to shows.drop(3),
    )
    /** While true, Cinemeta answers 503. */
    @Volatile var cinemetaDown = false

    fun register(server: HttpServer) {
        System.setProperty("chanl.toonamiUrl", "${StubServer.url}/ta")
        System.setProperty("chanl.toonamiHost", "127.0.0.1")
        System.setProperty("chanl.cinemetaUrl", "${StubServer.url}/cinemeta")
        server.createContext("/ta/media") { ex -> schedule(ex) }
        server.createContext("/cinemeta/") { ex -> cinemeta(ex) }
    }

    /** The episode in half-hour slot [k] of [list]: the show and its episode number. */
    fun slot(list: List<Show>, k: Long): Pair<Show, Int> {
        val show = list[Math.floorMod(k, list.size.toLong()).toInt()]
        return show to (Math.floorDiv(k, list.size.toLong()) % show.episodes).toInt() + 1
    }

    private fun schedule(ex: HttpExchange) {
        val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val list = schedules[q["scheduleName"]] ?: emptyList()
        val from = q["dateString"]?.let { Instant.parse(it).toEpochMilli() } ?: (System.currentTimeMillis() - 6 * 3_600_000L)
        val first = Math.floorDiv(from, 1_800_000L)
        StubServer.send(ex, 200, buildJsonArray {
            if (list.isNotEmpty()) for (k in first until first + (q["count"]?.toInt() ?: 50)) {
                val (show, ep) = slot(list, k)
                add(buildJsonObject {
                    put("name", show.name)
                    put("startDate", Instant.ofEpochMilli(k * 1_800_000L).toString())
                    put("info", buildJsonObject { put("fullname", show.name); put("episode", "Chapter $ep"); put("year", show.year) })
                    put("episodeNumber", ep)
                    put("mediaType", "tv")
                })
            }
        }.toString())
    }

    private fun cinemeta(ex: HttpExchange) {
        if (cinemetaDown) return StubServer.send(ex, 503, "{}")
        val parts = ex.requestURI.path.removeSuffix(".json").split('/') // "", cinemeta, catalog|meta, type, ...
        // The type segment (parts[3]) is never read, so catalogue search and meta lookup give the
        // same shows whether the request asks for movie or series, while Cinemeta keeps movies and
        // series in separate catalogues and metas.
        val body = when (parts.getOrNull(2)) {
            "catalog" -> {
                val term = parts.last().removePrefix("search=").lowercase()
                buildJsonObject {
                    put("metas", JsonArray(shows.filter { term in it.name.lowercase() }.map {
                        buildJsonObject { put("id", it.id); put("name", it.name); put("releaseInfo", "${it.year}-") }
                    }))
                }
            }
            "meta" -> shows.firstOrNull { it.id == parts.last() }?.let { s ->
                buildJsonObject {
                    put("meta", buildJsonObject {
                        put("description", "${s.name}: a show from ${s.year}.")
                        put("background", "${StubServer.url}/cinemeta/art/${s.id}.jpg")
                        put("genres", buildJsonArray { add(JsonPrimitive("Animation")) })
                        put("videos", buildJsonArray {
                            for (e in 1..s.episodes) add(buildJsonObject {
                                put("name", "Chapter $e"); put("season", 1); put("episode", e)
                                put("overview", "${s.name}, chapter $e.")
                                put("thumbnail", "${StubServer.url}/cinemeta/art/${s.id}-$e.jpg")
                            })
                        })
                    })
                }
            }
            else -> null
        }
        if (body == null) StubServer.send(ex, 404, "{}") else StubServer.send(ex, 200, body.toString())
    }
}
