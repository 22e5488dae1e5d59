/*
 * The README's start command: launches MainActivity under Robolectric in a compact and a wide window,
 * sets it up against the gateway stand-in on this machine and connects (a group choice, then a login
 * that the gateway refuses until credentials are given), and for each screen prints its texts and
 * writes a PNG under target/.
 */
package app

import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runDesktopComposeUiTest
import gateway.GatewayServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.profitsi.vpn.vpn.api.VpnConnectionState
import ru.profitsi.vpn.vpn.service.NativeVpnService
import java.io.File
import javax.imageio.ImageIO

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun compact() = start("compact", 400, 800)

    @Test
    fun wide() = start("wide", 1000, 700)

    private fun start(name: String, width: Int, height: Int) {
        val gateway = GatewayServer(mapOf("user" to "password"), listOf("office" to "Office", "lab" to "Lab")).start()
        val activity = AppHost.launch("w${width}dp-h${height}dp")
        runDesktopComposeUiTest(width, height) {
            setContent { activity.content!!() }
            settle()
            show("$name-setup")
            onAllNodes(hasSetTextAction())[0].performTextInput(gateway.url)
            onAllNodes(hasSetTextAction())[1].performTextInput("Home ISP")
            click(onNodeWithText("Save"))
            settle { "Choose a VPN group" in texts() }
            show("$name-group")
            click(onNodeWithText("Select"))
            settle { NativeVpnService.state.value is VpnConnectionState.Error }
            show("$name-home")
        }
        gateway.stop()
    }

    private fun ComposeUiTest.show(screen: String) {
        println("== $screen: " + texts().joinToString(" | "))
        ImageIO.write(onAllNodes(isRoot())[0].captureToImage().toAwtImage(), "png", File("target/app-$screen.png"))
    }
}
