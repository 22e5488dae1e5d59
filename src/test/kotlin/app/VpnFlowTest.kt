/*
 * End-to-end VPN flows through MainActivity against a GatewayServer that accepts alice with s3cret
 * and offers two groups. Most tests store settings with saved before AppHost.launch, so the app
 * starts with a server already configured. Each test then clicks through the screens and waits on
 * NativeVpnService's state, log and device. The tests cover the group choice, the session timer
 * and token renewal, a refused login, a URL with a space, and cancelling at two points.
 */
package app

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runDesktopComposeUiTest
import app.settings.Settings
import app.settings.SettingsRepository
import gateway.GatewayServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.profitsi.vpn.vpn.api.VpnConnectionState
import ru.profitsi.vpn.vpn.service.NativeVpnService
import settings.SplitTunnelMode
import java.time.Duration

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class VpnFlowTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own gateway, whose login
     * count starts at zero.
     */
    private val gateway = GatewayServer(mapOf("alice" to "s3cret"), listOf("office" to "Office", "lab" to "Lab & Test")).start()

    @After
    fun stop() = gateway.stop()

    /**
     * Writes straight to SettingsRepository. EXCLUDE with one app lets the connect test check that
     * the app reaches the device's disallowed list.
     */
    private fun saved(password: String, groupId: String? = null) = SettingsRepository(RuntimeEnvironment.getApplication()).save(
        Settings(gateway.url, "isp", username = "alice", password = password, groupId = groupId,
            splitMode = SplitTunnelMode.EXCLUDE, splitApps = setOf("com.example.bank")),
    )

    private fun state() = NativeVpnService.state.value

    @Test
    fun connectChoosesGroupShowsTimerThenDisconnects() {
        saved("s3cret")
        val activity = AppHost.launch()
        runDesktopComposeUiTest(400, 800) {
            setContent { activity.content!!() }
            settle()
            click(onNodeWithText("Connect"))
            settle { "Choose a VPN group" in texts() }
            // The second group is chosen before Select, so the connected state must carry its
            // display name with the & intact.
            click(onNodeWithText("Lab & Test"))
            click(onNodeWithText("Select"))
            settle { "Connection active" in texts() }
            val connected = state() as VpnConnectionState.Connected
            assertEquals("Lab & Test", connected.groupDisplayName)
            assertEquals(setOf("com.example.bank"), NativeVpnService.device!!.disallowedApps)
            // The login request is logged with its password masked, and the raw password appears
            // in no log line.
            assertTrue(NativeVpnService.log.any { "password=********" in it })
            assertFalse(NativeVpnService.log.any { "s3cret" in it })
            // Advancing the main looper 65 seconds moves the session timer to 00:01:05.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65))
            settle { "00:01:05" in texts() }

            // The token expires after 90 minutes: the session logs in again and stays connected.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(90))
            // Two logins in all: the first connect and the renewal.
            settle { gateway.logins == 2 && state() is VpnConnectionState.Connected }

            click(onNodeWithText("Disconnect"))
            settle { "Connect" in texts() }
            assertEquals(VpnConnectionState.Disconnected, state())
            // After disconnecting, the device is either gone or closed.
            assertFalse(NativeVpnService.device?.open ?: false)
        }
    }

    @Test
    fun refusedLoginShowsErrorCard() {
        // A stored group id skips the group choice, so the wrong password goes straight to a
        // refused login.
        saved("wrong", groupId = "office")
        val activity = AppHost.launch()
        runDesktopComposeUiTest(400, 800) {
            setContent { activity.content!!() }
            settle()
            click(onNodeWithText("Connect"))
            settle { "AUTH_FAILED" in texts() }
            assertTrue("Login failed: wrong user name or password" in texts())
            // The Credentials action is scrolled into view before it is clicked.
            click(onNodeWithText("Credentials").performScrollTo())
            settle { "User name" in texts() }
        }
    }

    @Test
    fun serverUrlWithSpaceShowsNetworkError() {
        val activity = AppHost.launch()
        runDesktopComposeUiTest(400, 800) {
            setContent { activity.content!!() }
            settle { "Set up the VPN" in texts() }
            // A server URL with a space in it ends with the NETWORK code on screen after saving.
            onAllNodes(hasSetTextAction())[0].performTextInput("office vpn")
            onAllNodes(hasSetTextAction())[1].performTextInput("Home ISP")
            click(onNodeWithText("Save"))
            settle { "NETWORK" in texts() }
        }
    }

    @Test
    fun cancelDuringLateLoginStaysDisconnected() {
        saved("s3cret", groupId = "office")
        // Login answers are delayed 1.5 s, which leaves time to click Cancel while the state is
        // Authenticating.
        gateway.loginDelayMillis = 1500
        val activity = AppHost.launch()
        runDesktopComposeUiTest(400, 800) {
            setContent { activity.content!!() }
            settle()
            click(onNodeWithText("Connect"))
            settle { state() == VpnConnectionState.Authenticating }
            click(onNodeWithText("Cancel"))
            // Waits until the delayed login response has arrived and been logged, so the cancel is
            // tested against a late answer.
            settle { NativeVpnService.log.any { it.startsWith("header Set-Cookie", ignoreCase = true) } }
            // A further 300 ms and a settle give any work that follows the response time to run.
            // The state must still be Disconnected, with no device and no config logged.
            Thread.sleep(300)
            settle()
            assertEquals(VpnConnectionState.Disconnected, state())
            assertEquals(null, NativeVpnService.device)
            assertFalse(NativeVpnService.log.any { it.startsWith("config") })
        }
    }

    @Test
    fun cancelledGroupChoiceEndsDisconnected() {
        saved("s3cret")
        val activity = AppHost.launch()
        runDesktopComposeUiTest(400, 800) {
            setContent { activity.content!!() }
            settle()
            click(onNodeWithText("Connect"))
            settle { "Choose a VPN group" in texts() }
            val choice = state() as VpnConnectionState.WaitingForGroupSelection
            // With no stored group id, the choice defaults to office.
            assertEquals("office", choice.defaultGroupId)
            // More than one node can read Cancel, so the last one is clicked.
            click(onAllNodesWithText("Cancel").onLast())
            settle { state() == VpnConnectionState.Disconnected && "Choose a VPN group" !in texts() }
            // Cancelling the group choice ends without any login reaching the gateway.
            assertEquals(0, gateway.logins)
        }
    }
}
