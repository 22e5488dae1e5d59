/*
 * Maps an ApplicationInfo according to kind, and callers cast the Any result to match the kind
 * they chose. Kind 0 yields a Boolean that is false only for this app's own package. Any other
 * kind yields an InstalledApp.
 */
package app.installed

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

internal class AppInfoMapper(
    private val helper: PackageHelper,
    private val kind: Int = 0,
) :
    Function1<ApplicationInfo, Any> {
    override fun invoke(appInfo: ApplicationInfo): Any {
        return when (kind) {
            0 -> appInfo.packageName != helper.packageName
            else -> {
                // apps whose package info can't be read are treated as having internet access
                val hasInternet = runCatching {
                    @Suppress("DEPRECATION")
                    val packageInfo = helper
                        .packageManager
                        .getPackageInfo(appInfo.packageName, PackageManager.GET_PERMISSIONS)

                    // True only when the requested-permission array exists and lists INTERNET, so
                    // an app that requests no permissions gets false.
                    packageInfo.requestedPermissions != null && packageInfo.requestedPermissions!!.indexOf(android.Manifest.permission.INTERNET) >= 0
                }.getOrDefault(true)

                // isSystem is set for both preinstalled system apps and updated system apps.
                InstalledApp(
                    packageName = appInfo.packageName,
                    label = helper.packageManager.getApplicationLabel(appInfo).toString(),
                    isSystem = (appInfo.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0,
                    hasInternet = hasInternet,
                )
            }
        }
    }
}
