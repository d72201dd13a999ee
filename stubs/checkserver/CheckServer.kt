/*
 * Stand-in for the app maker's check server behind SplashActivity's CHECK_URL, which cannot be had:
 * a small HTTP server on a free loopback port. It answers every request with the JSON that
 * CheckLogin reads, {"enabled": ..., "track": ...}, from the values it is started with, and counts
 * the requests. The JVM's http.proxyHost and http.proxyPort send the app's request here.
 */
package checkserver

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class CheckServer(enabled: String, track: String) {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    var requests = 0
        private set
    val port: Int
        get() = server.address.port

    init {
        val body = "{\"enabled\": \"$enabled\", \"track\": \"$track\"}".toByteArray()
        server.createContext("/") { exchange ->
            requests++
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
