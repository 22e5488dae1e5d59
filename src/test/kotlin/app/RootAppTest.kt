/*
 * Drives MainActivity through AppHost and desktop Compose to check the root flow. The setup screen
 * shows until a server is saved, then the tabs appear, and the screenshot block switches
 * FLAG_SECURE on the window. A second test checks setup validation by invoking a WifiActionLambda
 * against a fresh SetupViewModel. A third walks the trusted Wi-Fi screen through a denied location
 * request and then a granted one. Each test starts with AppHost.launch and uses settle after every
 * action.
 */
package app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.view.WindowManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runDesktopComposeUiTest
import app.manager.Manager
import app.wifi.WifiActionLambda
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import setup.SetupState
import setup.SetupViewModel

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class RootAppTest {
    @Test
    fun setupUntilSavedThenTabsNavigateAndRootStateAppliesToWindow() {
        val activity = AppHost.launch()
        runDesktopComposeUiTest(400, 800) {
            setContent { activity.content!!() }
            // The wait is on the root state's loading flag rather than on texts, because showSetup
            // is read only once loading has ended.
            settle { !activity.root.state.value.loading }
            assertTrue(activity.root.state.value.showSetup)
            assertTrue("Set up the VPN" in texts() && "Home" !in texts())
            // Screenshots start out blocked: the secure flag is already set on the window before
            // any setting is saved.
            assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)

            // Text fields are taken by index; the first receives the server URL, as the saved url
            // assertion below confirms.
            onAllNodes(hasSetTextAction())[0].performTextInput("localhost:1")
            onAllNodes(hasSetTextAction())[1].performTextInput("isp")
            click(onNodeWithText("Save"))
            settle { "About" in texts() }
            assertFalse(activity.root.state.value.showSetup)
            assertEquals("localhost:1", Manager.current!!.settings.data.value!!.url)
            assertTrue(listOf("Home", "Servers", "Settings", "About").all { it in texts() })

            click(onNodeWithText("Settings"))
            settle { "Block screenshots" in texts() }
            // The first toggleable node on the Settings tab is the one that clears
            // blockScreenshots, as the following wait shows.
            click(onAllNodes(isToggleable())[0])
            settle { !activity.root.state.value.blockScreenshots }
            // The window flag gets its own wait after the state change, so the path from root
            // state to window attributes is covered.
            settle { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE == 0 }
        }
    }

    @Test
    fun setupFlagsEachMissingFieldAndSavesOnlyWhenBothAreFilled() {
        AppHost.launch()
        runDesktopComposeUiTest(400, 800) {
            // Only the Manager is awaited here; no content is set, so the view model is driven
            // without the setup screen.
            settle { Manager.current != null }
            val vm = SetupViewModel()
            var saved = false
            fun save(url: String, isp: String): SetupState {
                vm.state.value = SetupState(url, isp)
                // Invoking the lambda sets the state's flags and calls the callback only when both
                // fields pass; settle then lets any save that started finish.
                WifiActionLambda(4, vm, { saved = true }).invoke()
                settle()
                return vm.state.value
            }
            // A URL of one space counts as blank, while an ISP of one space is not empty. So
            // urlBlank tests for blank text and ispEmpty only for empty text.
            assertEquals(SetupState(" ", "", urlBlank = true, ispEmpty = true), save(" ", ""))
            assertEquals(SetupState("", " ", urlBlank = true, ispEmpty = false), save("", " "))
            assertEquals(SetupState("x", "", urlBlank = false, ispEmpty = true), save("x", ""))
            assertFalse(saved)
            // Three failed attempts leave no settings stored at all.
            assertNull(Manager.current!!.settings.data.value)
            save("x", "isp")
            settle { saved }
            assertEquals("x", Manager.current!!.settings.data.value!!.url)
        }
    }

    @Test
    fun wifiScreenAddsCurrentNetworkOnceLocationIsGranted() {
        val activity = AppHost.launch()
        val wifi = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // The shadow Wi-Fi manager reports HomeNet as the connected SSID, and the screen may add
        // it only after location is granted.
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("HomeNet") })
        runDesktopComposeUiTest(400, 900) {
            openSetting(activity, "Trusted Wi-Fi networks")
            settle { "Add current network" in texts() }

            click(onNodeWithText("Add current network"))
            settle()
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0])
            // The result is delivered by hand as DENIED, and the network must not appear.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            settle()
            assertFalse("HomeNet" in texts())

            click(onNodeWithText("Add current network"))
            settle()
            val again = shadowOf(activity).lastRequestedPermission
            // Permissions are granted in the shadow application as well as in the result, so the
            // app also finds them granted if it checks them itself.
            shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_FINE_LOCATION)
            activity.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            settle { "HomeNet" in texts() }
            // Once fine location is granted, the screen goes on to request background location.
            assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])

            click(onNodeWithText("Save"))
            settle { Manager.current!!.settings.data.value!!.wifiNetworks == setOf("HomeNet") }
        }
    }
}
