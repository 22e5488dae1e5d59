/*
 * The app's VpnService. ACTION_CONNECT runs one session against the gateway of the saved server config:
 * it loads the login page, offers the page's groups when no group is saved, logs in, receives the
 * session config and opens the tunnel device, reporting each step in `state`. The session token expires
 * after 90 minutes, when the session logs in again. Every log line is masked before it is kept or logged.
 */
package ru.profitsi.vpn.vpn.service

import android.content.Intent
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import app.installed.LogMasker
import app.timeout.TokenTimeoutScheduler
import callbacks.TaskCallback
import device.TunnelDevice
import html.FormField
import html.HtmlText
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.profitsi.vpn.vpn.api.ServerConfig
import ru.profitsi.vpn.vpn.api.VpnConnectionState
import ru.profitsi.vpn.vpn.api.VpnGroup
import ru.profitsi.vpn.vpn.api.VpnTransport
import scheduler.HandlerScheduler
import settings.Choice
import settings.SplitTunnelMode
import state.VpnGroupNames
import tokens.TimeoutToken
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Collections

/**
 * The service instance only routes intents and revocation, while all session state lives in the
 * companion object, which other code reaches directly.
 */
class NativeVpnService : VpnService() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // Without a saved config the connect action does nothing; a fresh connect passes no
            // reconnect group, so the group is chosen again from the page.
            ACTION_CONNECT -> config.value?.let { connect(it, null) }
            ACTION_DISCONNECT -> disconnect()
        }
        // With START_NOT_STICKY the system does not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY
    }

    /**
     * When VPN permission is taken away, the session is torn down the same way as an explicit
     * disconnect.
     */
    override fun onRevoke() = disconnect()

    /**
     * The companion is the TaskCallback handed to the token scheduler, so expiry arrives in
     * onTimeout below.
     */
    companion object : TaskCallback {
        const val ACTION_CONNECT = "ru.profitsi.vpn.CONNECT"
        const val ACTION_DISCONNECT = "ru.profitsi.vpn.DISCONNECT"
        private const val TAG = "NativeVpnService"

        // Starts Disconnected, and run writes each step in turn; as a StateFlow it keeps only the
        // latest value, so a slow collector can miss quick intermediate steps.
        val state = MutableStateFlow<VpnConnectionState>(VpnConnectionState.Disconnected)
        val config = MutableStateFlow<ServerConfig?>(null)

        /** The masked log of the sessions, oldest line first. */
        val log: MutableList<String> = Collections.synchronizedList(mutableListOf())
        // The elapsedRealtime milliseconds of the last fresh connect; re-logins after token expiry
        // keep it unchanged.
        var connectedAt = 0L
            private set
        var device: TunnelDevice? = null
            private set

        // The SupervisorJob keeps one failed session from cancelling the scope for later ones, and
        // the IO dispatcher suits the blocking requests.
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        private var session: Job? = null
        // Set while run waits for the user's pick; completing it with null ends the session.
        private var groupChoice: CompletableDeferred<VpnGroup?>? = null
        private var token: TimeoutToken? = null
        private var group: VpnGroup? = null
        // Lazy, so the main-looper Handler is built on first use rather than when the companion
        // loads; the companion itself is the callback for expiries.
        private val timeouts by lazy { TokenTimeoutScheduler(HandlerScheduler(Handler(Looper.getMainLooper())), this) }

        // Each regex is paired with the LogMasker whose result replaces its matches; the first
        // pattern needs a matching closing tag through the backreference, and the second allows an
        // optional quote that must close the value.
        private val masks = listOf(
            Regex("<(password|token)>.*?</\\1>") to LogMasker(1),
            Regex("(password|token)=(['\"]?)[^'\"&\\s]*\\2") to LogMasker(2),
            Regex("(?i)authorization:.*") to LogMasker(3),
            Regex("(?i)(webvpn=)[^;\\s]+") to LogMasker(4),
            Regex("(?i)(bearer)\\s+\\S+") to LogMasker(5),
        )

        // The fold passes the line through every mask in list order, so each pattern sees the
        // previous pattern's output.
        fun mask(line: String): String = masks.fold(line) { text, (regex, kind) -> regex.replace(text) { kind(it) as String } }

        private fun log(line: String) {
            val masked = mask(line)
            log += masked
            Log.i(TAG, masked)
        }

        /** How a group option is logged: its label and value. */
        fun formatChoice(choice: Choice): String = LogMasker(18)(choice) as String

        /** A group option with its state on the page. */
        fun describeChoice(choice: Choice): String =
            formatChoice(choice) + if (choice.selected) " (selected)" else ""

        // Does nothing when no pick is awaited, and because complete succeeds only once, a later
        // call has no effect.
        fun selectGroup(id: String, name: String) {
            groupChoice?.complete(VpnGroup(id, name))
        }

        fun cancelGroupSelection() {
            groupChoice?.complete(null)
        }

        // Cancels the running session first; the old one stops at its next ensureActive check
        // after a request, and only IOException is turned into an Error state here.
        fun connect(config: ServerConfig, reconnectGroup: VpnGroup?) {
            session?.cancel()
            session = scope.launch {
                try {
                    run(config, reconnectGroup)
                } catch (e: java.io.IOException) {
                    log("connect failed: $e")
                    state.value = VpnConnectionState.Error(e.message ?: e.toString(), "NETWORK")
                }
            }
        }

        // The pending group wait is released with null so a session blocked on the prompt ends,
        // and Disconnecting is shown only until the cleanup below finishes.
        fun disconnect() {
            session?.cancel()
            groupChoice?.complete(null)
            state.value = VpnConnectionState.Disconnecting
            token?.let { timeouts.cancelTimeout(it) }
            token = null
            device?.close()
            device = null
            log("disconnected")
            state.value = VpnConnectionState.Disconnected
        }

        // Ignores any token other than the current one, such as one left from a session replaced
        // since it was scheduled; reconnecting with the same group skips the group prompt and
        // keeps connectedAt.
        override fun onTimeout(token: TimeoutToken) {
            val config = config.value
            if (token != this.token || config == null) return
            log("session token expired, logging in again")
            state.value = VpnConnectionState.Reconnecting
            device?.close()
            connect(config, group)
        }

        private suspend fun run(config: ServerConfig, reconnectGroup: VpnGroup?) {
            val base = "${config.scheme}://${config.host}:${config.port}"
            // On a re-login Preparing is skipped, so the UI goes from Reconnecting straight to
            // Connecting.
            if (reconnectGroup == null) state.value = VpnConnectionState.Preparing
            state.value = VpnConnectionState.Connecting
            log("connecting to $base")
            // A GET of the root page, whose HTML supplies both the form fields and the group
            // options.
            val (_, page) = request("$base/", null)
            state.value = VpnConnectionState.ValidatingCertificate
            state.value = VpnConnectionState.LoadingVpnGroups
            val fields = parseFields(page)
            fields.forEach { log("form field " + LogMasker(19)(it)) }
            val choices = parseChoices(page)
            choices.forEach { log("group " + describeChoice(it)) }
            val groups = choices.map { VpnGroup(LogMasker(15)(it) as String, it.label) }
            VpnGroupNames.remember(groups)
            // The group is the one being re-logged, else the saved id if the page lists it, else a
            // prompt when there are several, else the only group or null; for example, saved id
            // "b" with groups "a" and "b" picks "b" without asking.
            val chosen = reconnectGroup
                ?: groups.firstOrNull { it.id == config.groupId }
                ?: if (groups.size > 1) {
                    val pick = CompletableDeferred<VpnGroup?>()
                    groupChoice = pick
                    state.value = VpnConnectionState.WaitingForGroupSelection(groups, groups.first().id)
                    // A null pick, from cancelGroupSelection or disconnect, calls disconnect and
                    // ends run.
                    pick.await() ?: return disconnect()
                } else groups.firstOrNull()
            group = chosen
            chosen?.let { state.value = VpnConnectionState.ApplyingVpnGroup(it.id) }
            state.value = VpnConnectionState.Authenticating
            // Hidden fields are never sent; password fields get the password, select fields the
            // chosen group id or an empty string, and every other type the username.
            val form = fields.filter { LogMasker(13)(it) as Boolean && it.type != "hidden" }.map {
                it.name to when (it.type) {
                    "password" -> config.password
                    "select" -> chosen?.id.orEmpty()
                    else -> config.username
                }
            }
            log("sending " + form.joinToString { LogMasker(21)(it) as CharSequence })
            // Values are URL-encoded as UTF-8, while field names go out as parsed.
            val body = form.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }
            log("login $body")
            val (code, reply) = request("$base/login", body)
            // Any status other than 200 counts as a refusal; the message is the cleaned text of
            // the first error element, else for example "HTTP 401".
            if (code != 200) {
                val message = Regex("<error>(.*?)</error>").find(reply)?.let { HtmlText.cleanText(it.groupValues[1]) }
                log("login refused: $code $reply")
                state.value = VpnConnectionState.Error(message ?: "HTTP $code", "AUTH_FAILED")
                return
            }
            state.value = VpnConnectionState.ReceivingConfiguration
            log("config $reply")
            log("config bytes " + reply.toByteArray().take(8).joinToString(" ") { LogMasker(27)(it) as String })
            // Finds the first occurrence, without DOT_MATCHES_ALL, so a value spanning lines is
            // not found and a missing tag gives null.
            fun tag(name: String) = Regex("<$name>(.*?)</$name>").find(reply)?.groupValues?.get(1)
            val address = tag("address") ?: ""
            // valueOf throws for an unknown name, and runCatching turns that into a null
            // transport.
            val transport = tag("transport")?.let { runCatching { VpnTransport.valueOf(it) }.getOrNull() }
            state.value = VpnConnectionState.CreatingTunnel
            val split = config.splitTunnelSettings
            // At most one of the two sets is filled, and with mode ALL or no split settings both
            // are empty.
            device = TunnelDevice(
                address,
                if (split?.mode == SplitTunnelMode.INCLUDE) split.packages else emptySet(),
                if (split?.mode == SplitTunnelMode.EXCLUDE) split.packages else emptySet(),
            )
            // A missing token tag gives an empty value; each session schedules its own token's
            // expiry.
            val newToken = TimeoutToken(tag("token") ?: "")
            token = newToken
            timeouts.scheduleTimeout(newToken)
            // Only a fresh connect resets the start time, so the connected duration survives
            // re-logins.
            if (reconnectGroup == null) connectedAt = SystemClock.elapsedRealtime()
            log("connected, address $address")
            state.value = VpnConnectionState.Connected(
                transport, address, config.host, chosen?.name ?: config.groupDisplayName, split?.mode,
            )
        }

        fun parseFields(page: String): List<FormField> =
            (Regex("<input([^>]*)>").findAll(page).map { LogMasker(11)(it) as FormField } +
                Regex("<select([^>]*)>").findAll(page).map { LogMasker(12)(it) as FormField }).toList()

        /** The page's options, the selected one first. */
        fun parseChoices(page: String): List<Choice> =
            Regex("<option([^>]*)>(.*?)</option>", RegexOption.DOT_MATCHES_ALL).findAll(page)
                .mapNotNull { LogMasker(14)(it) as Choice? }.sortedByDescending { it.selected }.toList()

        // Blocking I/O, with connect and read timeouts of 10 seconds each; a body makes it a form
        // POST, otherwise the default GET.
        private suspend fun request(url: String, body: String?): Pair<Int, String> {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = connection.responseCode
            // A status below 400 reads the body stream, otherwise the error stream, and a missing
            // stream gives an empty string.
            val text = (if (code < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes().decodeToString() } ?: ""
            // HttpURLConnection files the status line under a null key, so it is left out of the
            // header log.
            connection.headerFields.filterKeys { it != null }.forEach { log("header " + LogMasker(22)(it)) }
            connection.disconnect()
            // Throws CancellationException when the session was cancelled during the blocking
            // call, so a replaced session stops before it writes any more state.
            currentCoroutineContext().ensureActive()
            return code to text
        }
    }
}
