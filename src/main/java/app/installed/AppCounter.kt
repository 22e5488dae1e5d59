/*
 * Counts apps for a split-tunnel mode. ALL loads the installed-app list on the IO dispatcher and
 * uses its size. INCLUDE uses the size of the given package set. EXCLUDE subtracts that set's size
 * from the loaded count.
 */
package app.installed

import settings.SplitTunnelMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Counts the number of apps that match a [SplitTunnelMode].
 */
class AppCounter(
    private val mode: SplitTunnelMode,
    private val packages: Set<String>,
    private val helper: PackageHelper,
    private val includeSystem: Boolean,
) {

    suspend fun count(): Int {
        return when (mode) {
            SplitTunnelMode.ALL -> withContext(Dispatchers.IO) {
                InstalledAppsLoader(helper, includeSystem).load()
            }.size

            SplitTunnelMode.INCLUDE -> packages.size
            // The difference is clamped at zero, so 3 loaded apps and 5 packages give 0, not -2.
            SplitTunnelMode.EXCLUDE -> {
                val all = withContext(Dispatchers.IO) {
                    InstalledAppsLoader(helper, includeSystem).load()
                }
                (all.size - packages.size).coerceAtLeast(0)
            }
        }
    }
}
