/*
 * How the tunnel routes apps: all through the VPN, only the chosen apps, or all but the chosen apps.
 * ALL_THROUGH_VPN is the name the VPN screens give to ALL.
 */
package settings

enum class SplitTunnelMode {
    ALL, INCLUDE, EXCLUDE;

    companion object {
        val ALL_THROUGH_VPN = ALL
    }
}
