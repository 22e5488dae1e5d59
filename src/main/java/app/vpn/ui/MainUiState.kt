/* What the VPN home screen shows: the connection state, the saved server config and the session counters. */
package app.vpn.ui

import ru.profitsi.vpn.vpn.api.ServerConfig
import ru.profitsi.vpn.vpn.api.VpnConnectionState

data class MainUiState(
    val state: VpnConnectionState,
    val serverConfig: ServerConfig?,
    val stats: ConnectionStats = ConnectionStats(0, serverConfig),
) {
    val connectionState: VpnConnectionState get() = state
}

/** Seconds since the session connected, and the config whose extendedInfo adds the transport rows. */
data class ConnectionStats(val seconds: Long, val config: ServerConfig?)
