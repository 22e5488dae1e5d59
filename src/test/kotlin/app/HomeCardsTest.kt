/*
 * Renders the home screen's content on its own, with no activity, inside the light app theme and
 * with the Robolectric application as context and configuration. It then checks the cards for a
 * disconnected state and an error state. Each test calls home, which composes showMainContent with
 * no-op callbacks and asserts the defaults that every state shares. The texts that belong only to
 * errors are checked just when the state is an Error.
 */
package app

import android.content.Context
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import app.settings.ThemeMode
import app.theme.AppTheme
import app.vpn.ui.MainUiState
import app.vpn.ui.showMainContent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.profitsi.vpn.vpn.api.VpnConnectionState

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class HomeCardsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun home(state: VpnConnectionState, wide: Boolean = false) = runComposeUiTest {
        setContent {
            // No activity hosts this content, so the application context and its resource
            // configuration are provided by hand. The configuration is read when the content
            // composes.
            CompositionLocalProvider(
                LocalContext provides context,
                LocalConfiguration provides context.resources.configuration,
            ) {
                AppTheme(ThemeMode.LIGHT) {
                    showMainContent(MainUiState(state, null), {}, {}, {}, {}, {}, {}, {}, {}, {}, { _, _ -> }, wide)
                }
            }
        }
        onNodeWithText("No connection").assertExists()
        onNodeWithText("Group not selected").assertExists()
        onNodeWithText("vpn.example:443").assertDoesNotExist()
        onNodeWithText("All traffic through VPN").assertExists()
        onNodeWithContentDescription("More").assertExists()
        // Only the Error case adds its user message, its code and the Credentials action to the
        // shared checks.
        if (state is VpnConnectionState.Error) {
            onNodeWithText(state.userMessage).assertExists()
            onNodeWithText(state.code).assertExists()
            onNodeWithText("Credentials").assertExists()
        }
    }

    @Test
    fun disconnectedCardShowsDefaults() = home(VpnConnectionState.Disconnected)

    @Test
    fun errorCardShowsMessageCodeAndActions() = home(VpnConnectionState.Error("Login refused", "AUTH_401"))

    @Test
    fun wideLandscapeHomeKeepsTopBarMenu() {
        // The qualifiers are set before home runs, so the configuration provided above is the wide
        // landscape one. wide = true also selects the wide layout of showMainContent.
        RuntimeEnvironment.setQualifiers("w1000dp-h700dp")
        home(VpnConnectionState.Disconnected, wide = true)
    }
}
