/*
 * Stand-in for the remote VPN gateway, which cannot be had here: a loopback HTTP server on this machine.
 * GET / serves the login page (a hidden field, user and password inputs and a select of the groups);
 * POST /login, after loginDelayMillis, checks the user's password and the group and answers with the session config, or 401.
 * Point the app's server URL at url (127.0.0.1 with the port the system gives).
 */
package gateway

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

class GatewayServer(
    private val users: Map<String, String>,
    private val groups: List<Pair<String, String>>,
    private val selectedGroup: String? = groups.firstOrNull()?.first,
) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"
    var logins = 0
        private set
    var loginDelayMillis = 0L

    init {
        server.createContext("/") { exchange ->
            if (exchange.requestMethod == "POST") login(exchange) else reply(exchange, 200, page())
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun page() = buildString {
        append("<html><body><form method=\"post\" action=\"/login\">\n")
        append("<input type=\"hidden\" name=\"next\">\n")
        append("<input type=\"text\" name=\"username\" label=\"Username:\">\n")
        append("<input type=\"password\" name=\"password\" label=\"Password:\">\n")
        append("<select name=\"group\" label=\"Group:\">\n")
        groups.forEach { (id, name) ->
            append("<option value=\"$id\"${if (id == selectedGroup) " selected" else ""}>${name.replace("&", "&amp;")}</option>\n")
        }
        append("</select>\n</form></body></html>")
    }

    private fun login(exchange: HttpExchange) {
        Thread.sleep(loginDelayMillis)
        val form = exchange.requestBody.readBytes().decodeToString().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val user = form["username"].orEmpty()
        val groupOk = groups.isEmpty() || groups.any { it.first == form["group"] }
        if (users[user] == null || users[user] != form["password"] || !groupOk) {
            reply(exchange, 401, "<error>Login failed: wrong user name or password</error>")
            return
        }
        logins++
        val token = UUID.randomUUID().toString()
        exchange.responseHeaders.add("Set-Cookie", "webvpn=$token; Secure")
        reply(exchange, 200, "<config><token>$token</token><address>10.8.0.${1 + logins}</address><transport>DTLS</transport></config>")
    }

    private fun reply(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
