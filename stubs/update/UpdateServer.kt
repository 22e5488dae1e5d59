/*
 * Stand-in for the app's update server, which cannot be had here: a loopback HTTP server on this machine
 * serving /version (the newest version name) and /app.apk (the package). Point the app's update server
 * URL setting at url.
 */
package update

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class UpdateServer(version: String, apk: ByteArray) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        mapOf("/version" to version.toByteArray(), "/app.apk" to apk).forEach { (path, body) ->
            server.createContext(path) { exchange ->
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)
}
