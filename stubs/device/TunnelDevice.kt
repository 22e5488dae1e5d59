/*
 * Stand-in for the tunnel device that VpnService.Builder.establish() opens in the kernel; the Robolectric
 * host has no such device. It keeps the address and the per-app routing the session gives it until closed.
 */
package device

class TunnelDevice(
    val address: String,
    val allowedApps: Set<String>,
    val disallowedApps: Set<String>,
) {
    var open = true
        private set

    fun close() {
        open = false
    }
}
