/*
 * The launcher activity: creates the settings, the manager and the root view model, applies the root
 * state to the window (screenshots blocked, excluded from recents) and shows MainScreen under the app
 * theme. A connect request first asks VpnService.prepare for the user's consent.
 */
package app

import android.app.ActivityManager
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.windowsizeclass.ExperimentalMaterial3WindowSizeClassApi
import androidx.compose.material3.windowsizeclass.WindowSizeClass
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import app.manager.Manager
import app.rootui.MainScreen
import app.rootui.RootUiState
import app.rootui.RootViewModel
import app.settings.SettingsRepository
import app.theme.AppTheme
import app.vpn.ui.VpnViewModel
import kotlinx.coroutines.launch
import permissions.PermissionLauncher

/**
 * Builds the root view model once through a factory that hands it the settings repository and a
 * new Manager, then follows its state in two ways: a coroutine applies the window flags on every
 * emission, and Compose reads the same flow to pick the theme and the window size class.
 * Connecting always goes through requestConnect, which reaches VpnViewModel.connect only when VPN
 * consent is already held or the consent activity returns RESULT_OK. Permission results are passed
 * on to PermissionLauncher.
 */
class MainActivity : ComponentActivity() {
    lateinit var root: RootViewModel

    @OptIn(ExperimentalMaterial3WindowSizeClassApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val settings = SettingsRepository(applicationContext)
        val factory = viewModelFactory { initializer { RootViewModel(settings, Manager(applicationContext, settings)) } }
        // ViewModelProvider keeps the instance across configuration changes, so the factory, and
        // with it a new Manager, runs only when no RootViewModel is stored for this activity yet.
        root = ViewModelProvider.create(this, factory)[RootViewModel::class]
        // Every new state reapplies the flags, so a changed setting takes effect without a
        // restart; the collector ends with the lifecycle scope when the activity is destroyed.
        lifecycleScope.launch { root.state.collect { runOnUiThread { apply(it) } } }
        setContent {
            val state = root.state.collectAsState().value
            val configuration = LocalConfiguration.current
            // The size class comes from the current screen size in dp; for example, a width of 400
            // dp gives a Compact width class, which makes isWide false on Home.
            val size = DpSize(configuration.screenWidthDp.dp, configuration.screenHeightDp.dp)
            AppTheme(state.themeMode) {
                MainScreen(state, WindowSizeClass.calculateFromSize(size), ::requestConnect)
            }
        }
    }

    /**
     * FLAG_SECURE is cleared as well as added, so turning the setting off takes effect;
     * excludeFromRecents is set on each of this app's tasks, and nothing happens if the service
     * isn't available.
     */
    private fun apply(state: RootUiState) {
        if (state.blockScreenshots) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        getSystemService(ActivityManager::class.java)?.appTasks?.forEach { it.setExcludeFromRecents(state.hideInRecents) }
    }

    fun requestConnect() {
        // prepare returns null when this app already holds VPN consent; otherwise the returned
        // intent opens the system dialog, and its answer comes back in onActivityResult under
        // REQUEST_VPN.
        val consent = VpnService.prepare(this)
        if (consent != null) startActivityForResult(consent, REQUEST_VPN) else connect()
    }

    /**
     * Looks up the VpnViewModel scoped to this activity rather than to a navigation entry,
     * creating it with the default factory if needed.
     */
    private fun connect() = ViewModelProvider.create(this)[VpnViewModel::class].connect(this)

    @Deprecated("Activity result")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A refused dialog or any other request code leaves the VPN untouched.
        if (requestCode == REQUEST_VPN && resultCode == RESULT_OK) connect()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionLauncher.onRequestPermissionsResult(requestCode, grantResults)
    }

    companion object {
        /**
         * Request code that ties the result of the consent activity back to connect.
         */
        const val REQUEST_VPN = 1
    }
}
