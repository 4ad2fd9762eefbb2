// Stand-in for the app's outside servers (backend, stream addons, update server, Cinemeta,
// Toonami Aftermath, YouTube media): one small in-process HTTP server on this machine's
// loopback, doing real work on in-memory state. Each stub registers its paths here.
package app.chanl.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.Executors

object StubServer {
    private var server: HttpServer? = null
    val url: String get() = "http://127.0.0.1:${server!!.address.port}"

    /** Starts the server once per JVM and points the app's fixed URLs at it (system properties). */
    @Synchronized
    fun start(port: Int = 0): String {
        if (server == null) {
            server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
                executor = Executors.newCachedThreadPool()
                start()
            }
            routes()
        }
        System.setProperty("chanl.backendUrl", url)
        return url
    }

    private fun routes() {
        val s = server!!
        // Each stub adds its contexts here.
        UpdateStub.register(s, url)
        BackendStub.register(s)
        ToonamiStub.register(s)
        AddonStub.register(s)
        YouTubeStub.register(s)
    }

    fun send(ex: HttpExchange, code: Int, body: ByteArray, type: String = "application/json") {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) } else ex.close()
    }

    fun send(ex: HttpExchange, code: Int, json: String) = send(ex, code, json.toByteArray())

    fun body(ex: HttpExchange): String = ex.requestBody.readBytes().decodeToString()
}
