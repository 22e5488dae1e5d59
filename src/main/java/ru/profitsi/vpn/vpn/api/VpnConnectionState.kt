/* Every state that a VPN connection goes through, as the VPN service reports it. */
package ru.profitsi.vpn.vpn.api

import settings.SplitTunnelMode

/**
 * NativeVpnService reads this from the config reply's transport tag and leaves it null when the
 * text names neither constant.
 */
enum class VpnTransport { TLS, DTLS }

data class VpnGroup(val id: String, val name: String)

sealed class VpnConnectionState {
    object Disconnected : VpnConnectionState()
    object InitialSetup : VpnConnectionState()
    object Preparing : VpnConnectionState()
    object Connecting : VpnConnectionState()
    object ValidatingCertificate : VpnConnectionState()
    object LoadingVpnGroups : VpnConnectionState()
    /**
     * NativeVpnService sets defaultGroupId to the first group's id, which is the page's selected
     * option when there is one, because parseChoices sorts selected options first.
     */
    data class WaitingForGroupSelection(val groups: List<VpnGroup>, val defaultGroupId: String?) : VpnConnectionState()
    data class ApplyingVpnGroup(val groupId: String) : VpnConnectionState()
    object Authenticating : VpnConnectionState()
    object WaitingForMfa : VpnConnectionState()
    object ReceivingConfiguration : VpnConnectionState()
    object CreatingTunnel : VpnConnectionState()
    /**
     * Every field may be null; the service fills groupDisplayName from the chosen group's name,
     * else from the saved display name.
     */
    data class Connected(
        val transport: VpnTransport?,
        val assignedAddress: String?,
        val serverAddress: String?,
        val groupDisplayName: String?,
        val splitTunnelMode: SplitTunnelMode?,
    ) : VpnConnectionState()
    object Reconnecting : VpnConnectionState()
    object Disconnecting : VpnConnectionState()
    /**
     * code is a short category; the service reports "NETWORK" for I/O failures and "AUTH_FAILED"
     * for a refused login.
     */
    data class Error(val userMessage: String, val code: String) : VpnConnectionState()
}
