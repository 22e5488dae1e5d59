/*
 * Keeps every app when showAll is set. Otherwise it drops system or updated-system apps that have
 * no launch intent, while non-system apps always pass.
 */
package app.installed

import android.content.pm.ApplicationInfo

internal class LaunchableAppFilter(
    private val showAll: Boolean,
    private val helper: PackageHelper,
) :
    Function1<ApplicationInfo, Boolean> {
    override fun invoke(appInfo: ApplicationInfo): Boolean {
        if (showAll) {
            return true
        } else {
            // always include apps that are launchable from home
            if ((appInfo.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0
                && helper.packageManager.getLaunchIntentForPackage(appInfo.packageName) == null
            ) {
                // Reached only for a system app with no launch intent.
                return false
            }
            return true
        }
    }
}
