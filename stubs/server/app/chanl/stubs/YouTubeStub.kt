// Stand-in for YouTube as the extraction library sees it (stubs/lib's VideoExtractor): each video
// id has, in memory, a length (ids not seen before get the default) and may be refused with a
// reason. GET /youtube/{id} answers its formats (a WAV tone the stub makes, as audio and as the
// muxed file) or 403 with the refusal; /youtube/media/{id}/{seconds}.wav serves the tone with Range.
package app.chanl.stubs

import com.sun.net.httpserver.HttpServer
import java.util.concurrent.ConcurrentHashMap

object YouTubeStub {
    val lengths = ConcurrentHashMap<String, Int>()
    /** Id -> why YouTube won't play it. */
    val refused = ConcurrentHashMap<String, String>()
    @Volatile var defaultS = 600

    fun register(server: HttpServer) {
        System.setProperty("chanl.youtubeUrl", StubServer.url)
        server.createContext("/youtube/") { ex ->
            val parts = ex.requestURI.path.removePrefix("/youtube/").split('/')
            if (parts[0] == "media") return@createContext Tone.serve(ex, parts[2].removeSuffix(".wav").toInt())
            val id = parts[0]
            refused[id]?.let { return@createContext StubServer.send(ex, 403, """{"reason":"$it","detail":"$id: $it"}""") }
            val s = lengths.getOrPut(id) { defaultS }
            val wav = """{"itag":18,"url":"${StubServer.url}/youtube/media/$id/$s.wav","mime":"audio/wav","codec":"pcm","bitrate":64000,"sampleRate":8000,"channels":1}"""
            StubServer.send(ex, 200, """{"durationS":$s,"videoOnly":[],"audio":[$wav],"muxed":[$wav]}""")
        }
    }
}
