/* The gateway and routing that the VPN session connects with, taken from the saved settings. */
package ru.profitsi.vpn.vpn.api

import settings.SplitTunnelMode

data class SplitTunnelSettings(val mode: SplitTunnelMode, val packages: Set<String>)

data class ServerConfig(
    val host: String,
    val port: Int,
    val groupId: String?,
    val groupName: String?,
    val groupDisplayName: String?,
    val splitTunnelSettings: SplitTunnelSettings?,
    val extendedInfo: Boolean,
    val scheme: String = "https",
    val username: String = "",
    val password: String = "",
)
