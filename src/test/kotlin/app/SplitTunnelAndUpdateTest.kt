/*
 * Checks split-tunnel app listing and the update check. The apps are packages installed in
 * Robolectric's shadow package manager, and the updates come from a local UpdateServer.
 * installApps sets up five packages that differ by label case, internet permission, system flag
 * and a launcher activity, and the loader, the counter and the split-tunnel screen are each
 * checked against them. The update tests save settings holding the server's URL, refresh an
 * UpdateViewModel and pump the app for a fixed time before reading its state.
 */
package app

import android.Manifest
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runDesktopComposeUiTest
import app.installed.AppCounter
import app.installed.InstalledAppsLoader
import app.installed.PackageHelper
import app.manager.Manager
import app.settings.Settings
import app.update.UpdateState
import app.update.UpdateViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import settings.SplitTunnelMode
import update.UpdateServer

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SplitTunnelAndUpdateTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The label is set as nonLocalizedLabel. internet decides whether INTERNET is among the
     * requested permissions, and system sets FLAG_SYSTEM.
     */
    private fun install(name: String, label: String, system: Boolean = false, internet: Boolean = true) =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = name
            applicationInfo = ApplicationInfo().apply {
                packageName = name
                nonLocalizedLabel = label
                flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
            }
            requestedPermissions = if (internet) arrayOf(Manifest.permission.INTERNET) else arrayOf()
        })

    private fun installApps() {
        install("com.zeta", "Zeta")
        install("com.alpha", "alpha")
        install("com.offline", "Offline", internet = false)
        install("com.system", "System", system = true)
        // Launcher is a system app that also gets a MAIN/LAUNCHER activity, so it differs from
        // System only by being launchable.
        install("com.launcher", "Launcher", system = true)
        val main = android.content.ComponentName("com.launcher", "com.launcher.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(main)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            main,
            android.content.IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
    }

    @Test
    fun loaderKeepsLaunchableInternetAppsByLabelAndCounterFollowsMode() = runBlocking {
        installApps()
        val helper = PackageHelper(app)
        // Without system apps the list is alpha, Launcher, Zeta, sorted by label regardless of
        // case. Offline lacks internet, and System is a system app with no launcher activity.
        assertEquals(listOf("alpha", "Launcher", "Zeta"), InstalledAppsLoader(helper, false).load().map { it.label })
        // With the flag true, System is kept as well.
        assertEquals(listOf("alpha", "Launcher", "System", "Zeta"), InstalledAppsLoader(helper, true).load().map { it.label })
        // There are three listed apps. ALL counts every one of them, INCLUDE only the selected
        // one, and EXCLUDE the other two, 3 − 1 = 2.
        assertEquals(3, AppCounter(SplitTunnelMode.ALL, setOf("com.alpha"), helper, false).count())
        assertEquals(1, AppCounter(SplitTunnelMode.INCLUDE, setOf("com.alpha"), helper, false).count())
        assertEquals(2, AppCounter(SplitTunnelMode.EXCLUDE, setOf("com.alpha"), helper, false).count())
        // Excluding five packages that are not installed counts 0 rather than 3 − 5 = −2.
        assertEquals(0, AppCounter(SplitTunnelMode.EXCLUDE, (1..5).map { "p$it" }.toSet(), helper, false).count())
    }

    @Test
    fun splitTunnelScreenTogglesAnAppAndSavesIt() {
        installApps()
        val activity = AppHost.launch()
        runDesktopComposeUiTest(400, 900) {
            openSetting(activity, "Split tunnel apps")
            settle { "Every app uses the VPN." in texts() }
            click(onNodeWithText("Only selected apps"))
            // After switching to INCLUDE nothing is selected yet, so the count starts at 0.
            settle { "0 apps use the VPN" in texts() && "Zeta" in texts() }
            // The screen lists the same apps as the loader without system apps, so Offline and
            // System are absent.
            assertTrue("Offline" !in texts() && "System" !in texts())
            click(onNodeWithText("Zeta"))
            settle { "1 apps use the VPN" in texts() }
            click(onNodeWithText("Save"))
            // Saving stores the package name, not the label.
            settle { Manager.current!!.settings.data.value!!.splitApps == setOf("com.zeta") }
            assertEquals(SplitTunnelMode.INCLUDE, Manager.current!!.settings.data.value!!.splitMode)
        }
    }

    private fun checkUpdate(url: String): UpdateViewModel {
        AppHost.launch()
        // A first pump runs the main looper's work so that Manager.current is set before settings
        // are saved.
        AppHost.pump()
        Manager.current!!.settings.save(Settings("localhost:1", "isp", updateUrl = url))
        return UpdateViewModel().also { vm ->
            vm.refresh()
            // The check gets a fixed 100 × 20 ms, pumping each time, and the state is then read as
            // it stands.
            repeat(100) { Thread.sleep(20); AppHost.pump() }
        }
    }

    @Test
    fun newerVersionIsOfferedDownloadedAndInstalled() = runBlocking {
        val server = UpdateServer("1.1", byteArrayOf(1, 2, 3)).start()
        val vm = checkUpdate(server.url)
        assertEquals(UpdateState.Available("1.1"), vm.state.value)
        vm.download()
        // handleState gets the state after the download; the next lines read it as Downloaded,
        // holding the bytes that were served.
        vm.handleState(app, vm.state.value)
        server.stop()
        val downloaded = vm.state.value as UpdateState.Downloaded
        assertEquals(listOf<Byte>(1, 2, 3), downloaded.file.readBytes().toList())
        vm.install()
        assertNotNull(vm.installIntent.value)
        assertEquals("application/vnd.android.package-archive", vm.installIntent.value!!.type)
        // Handling the install intent returns the view model to Idle.
        vm.onInstallIntentHandled()
        assertEquals(UpdateState.Idle, vm.state.value)
    }

    @Test
    fun sameVersionOrUnreachableServerOffersNothing() {
        val same = UpdateServer("1.0", byteArrayOf()).start()
        // A server offering 1.0 leaves the state Idle, whereas 1.1 above was Available.
        assertEquals(UpdateState.Idle, checkUpdate(same.url).state.value)
        same.stop()
        // The server is stopped before the check, so its URL is no longer served and the failed
        // check also ends Idle.
        val down = UpdateServer("9.0", byteArrayOf()).start().apply { stop() }
        assertEquals(UpdateState.Idle, checkUpdate(down.url).state.value)
    }
}
