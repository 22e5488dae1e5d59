/*
 * The test host: launches MainActivity under Robolectric, hands the services that the app starts to
 * Robolectric's service controller, and draws the activity's Compose content. Compose for the JVM
 * composes on the AWT event thread, so the host makes that thread the coroutines' main dispatcher.
 */
package app

import android.app.Activity
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.manager.Manager
import app.settings.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.test.setMain
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.profitsi.vpn.vpn.service.NativeVpnService

object AppHost {
    @OptIn(ExperimentalCoroutinesApi::class)
    fun launch(qualifiers: String = "w400dp-h800dp"): MainActivity {
        Dispatchers.setMain(Dispatchers.Swing)
        NativeVpnService.disconnect()
        NativeVpnService.log.clear()
        RuntimeEnvironment.setQualifiers(qualifiers)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { activity = it }
    }

    private var activity: MainActivity? = null

    /** Runs the main looper's due work, grants the VPN consent asked for and starts the services asked for. */
    fun pump() {
        shadowOf(Looper.getMainLooper()).idle()
        activity?.let { shadowOf(it) }?.let { shadow ->
            generateSequence { shadow.nextStartedActivityForResult }.forEach { shadow.receiveResult(it.intent, Activity.RESULT_OK, null) }
        }
        val app = RuntimeEnvironment.getApplication()
        generateSequence { shadowOf(app).nextStartedService }.forEach {
            Robolectric.buildService(NativeVpnService::class.java, it).create().startCommand(0, 1)
        }
    }
}

/** Lets the app and Compose run until the condition holds. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.settle(until: () -> Boolean = { true }) {
    repeat(500) {
        AppHost.pump()
        waitForIdle()
        if (until()) return
        Thread.sleep(10)
    }
    error("the app did not settle: " + texts() + " " + NativeVpnService.state.value + " " + NativeVpnService.log)
}

/** Every text on the screen, in tree order. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.texts(): List<String> =
    onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

/** Clicks a node on the AWT event thread, where Compose for the JVM handles input. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.click(node: SemanticsNodeInteraction) {
    runOnUiThread { node.performClick() }
}

/** Shows the activity, saves a server so that the tabs show, and opens one entry of the Settings tab. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.openSetting(activity: MainActivity, entry: String) {
    setContent { activity.content!!() }
    settle { Manager.current != null }
    Manager.current!!.settings.save(Settings("localhost:1", "isp"))
    settle { "Settings" in texts() }
    click(onNodeWithText("Settings"))
    settle { entry in texts() }
    click(onNodeWithText(entry))
}
