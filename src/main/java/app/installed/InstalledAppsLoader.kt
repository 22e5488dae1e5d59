/*
 * Builds the installed-app list in one sequence. It drops this app itself, then applies the
 * launchable filter and maps each entry to InstalledApp. It keeps only apps reported with internet
 * access and sorts them by label, ignoring case.
 */
package app.installed

import android.content.pm.PackageManager

internal class InstalledAppsLoader(
    private val helper: PackageHelper,
    private val includeSystem: Boolean,
) {
    fun load(): List<InstalledApp> {
        return helper
            .packageManager
            .getInstalledApplications(PackageManager.GET_META_DATA)
            .asSequence()
            .filter {
                AppInfoMapper(
                    helper = helper,
                    kind = 0
                )(it) as Boolean
            }
            .filter(
                LaunchableAppFilter(
                    showAll = includeSystem,
                    helper = helper,
                )
            )
            .map {
                AppInfoMapper(
                    helper = helper,
                    kind = 1
                )(it) as InstalledApp
            }
            .filter {
                // LogMasker's default kind 0 returns hasInternet, which is also true for apps
                // whose package info could not be read.
                LogMasker()(it) as Boolean
            }
            .sortedBy { it.label.lowercase() }
            .toList()
    }
}
