// Stand-in for NewPipe Extractor, the YouTube stream extraction library the app credits in
// Settings: no registry here serves it and YouTube can't be reached. It asks the stub server's
// YouTube part (stubs/server/app/chanl/stubs/YouTubeStub.kt) at the URL in the system property
// chanl.youtubeUrl: GET {url}/youtube/{id} answers the video's length and formats, whose media the
// stub makes; a video the stub refuses answers 403 with its reason, thrown here as
// [ContentNotAvailableException].
package app.chanl.stubs.lib

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.net.HttpURLConnection
import java.net.URL

object VideoExtractor {
    @Serializable
    class Format(
        val itag: Int, val url: String, val mime: String, val codec: String, val bitrate: Int,
        val width: Int = 0, val height: Int = 0, val fps: Int = 0, val init: String = "", val index: String = "",
        val sampleRate: Int = 0, val channels: Int = 0, val lang: String = "",
    )

    @Serializable
    class Info(val durationS: Long, val videoOnly: List<Format>, val audio: List<Format>, val muxed: List<Format>)

    @Serializable
    private class Refused(val reason: String, val detail: String)

    /** The service won't give this video (private, removed, age or region bound, ...). */
    class ContentNotAvailableException(val reason: String, message: String) : Exception(message)

    private val json = Json { ignoreUnknownKeys = true }

    /** Extracts [videoId]'s streams; blocking. */
    fun streamInfo(videoId: String): Info {
        val base = System.getProperty("chanl.youtubeUrl") ?: error("no extraction service")
        val conn = URL("$base/youtube/$videoId").openConnection() as HttpURLConnection
        try {
            if (conn.responseCode == 403) {
                val r = json.decodeFromString<Refused>(conn.errorStream.bufferedReader().readText())
                throw ContentNotAvailableException(r.reason, r.detail)
            }
            if (conn.responseCode != 200) error("HTTP ${conn.responseCode}")
            return json.decodeFromString<Info>(conn.inputStream.bufferedReader().readText())
        } finally {
            conn.disconnect()
        }
    }
}
