/* What the VPN home screen shows: the connection state, the saved server config and the session counters. */
package app.vpn.ui

import ru.profitsi.vpn.vpn.api.ServerConfig
import ru.profitsi.vpn.vpn.api.VpnConnectionState
import ru.profitsi.vpn.vpn.api.VpnTransport

data class MainUiState(
    val state: VpnConnectionState,
    val serverConfig: ServerConfig?,
    val stats: ConnectionStats = ConnectionStats(0, serverConfig),
) {
    val connectionState: VpnConnectionState get() = state
}

/** Seconds since the session connected, and the config whose extendedInfo adds the transport rows. */
data class ConnectionStats(val seconds: Long, val config: ServerConfig?)

/** Branch numbers of the connected card's transport label by VpnTransport ordinal: DTLS is branch 1. */
object TransportSwitchMap {
    val MAPPING = IntArray(VpnTransport.entries.size).also {
        it[VpnTransport.DTLS.ordinal] = 1
        it[VpnTransport.TLS.ordinal] = 2
    }
}
