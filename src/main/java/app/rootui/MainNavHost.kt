/*
 * The main destinations, the navigation host whose routes are their names (plus the screens opened
 * from Home), and the small settings, credentials and about screens.
 */
package app.rootui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.windowsizeclass.WindowSizeClass
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import app.manager.Manager
import app.settings.Settings
import app.settings.ThemeMode
import app.update.UpdateViewModel
import app.vpn.ui.VpnViewModel
import app.vpn.ui.showMainContent
import app.wifi.DiagnosticsScreen
import app.wifi.ScreenTitle
import app.wifi.ServersScreen
import app.wifi.SplitTunnelScreen
import app.wifi.WifiNetworksScreen
import ru.profitsi.vpn.R

/**
 * Routes the app's screens through one NavHost. The four MainDestination entries use their enum
 * names as routes, and the extra screens use plain string routes. Home creates a VpnViewModel and
 * wires up the callbacks of the home content: top-level moves go through navigate, and sub-screens
 * are pushed through navController. The settings and credentials screens read and write the
 * SettingsRepository of Manager.current and show nothing while no manager has started, or, for
 * settings, while setup hasn't been saved. The about screen shows the installed version name and
 * starts an update check.
 */
enum class MainDestination(val icon: ImageVector) {
    Home(Icons.Filled.Home),
    Servers(Icons.Filled.List),
    Settings(Icons.Filled.Settings),
    About(Icons.Filled.Info),
}

@Composable
fun MainNavHost(
    navController: NavHostController,
    windowSizeClass: WindowSizeClass,
    onRequestConnect: () -> Unit,
    navigate: (MainDestination) -> Unit,
    updateViewModel: UpdateViewModel,
) {
    // back pops one entry; open pushes a string route, which must match one of the composable
    // routes below, since navigating to an unregistered route throws.
    val back: () -> Unit = { navController.popBackStack() }
    val open: (String) -> Unit = { navController.navigate(it) }
    // Home is the start destination, so popping back from any pushed route ends on it.
    NavHost(navController, startDestination = MainDestination.Home.name) {
        composable(MainDestination.Home.name) {
            // viewModel scopes the instance to Home's back-stack entry, so the lambda runs only
            // when that entry has no VpnViewModel yet.
            val vm = viewModel { VpnViewModel() }
            // Connect goes to the activity's onRequestConnect rather than to vm, so the consent
            // check runs first; isWide is true for Medium and Expanded widths.
            showMainContent(
                uiState = vm.uiState.collectAsState().value,
                onConnect = onRequestConnect,
                onDisconnect = vm::disconnect,
                onCancel = vm::cancel,
                onOpenCredentials = { open("credentials") },
                onOpenDiagnostics = { open("diagnostics") },
                onOpenAbout = { navigate(MainDestination.About) },
                onOpenSettings = { navigate(MainDestination.Settings) },
                onOpenServer = { navigate(MainDestination.Servers) },
                onOpenApps = { open("apps") },
                onGroupSelected = vm::selectGroup,
                isWide = windowSizeClass.widthSizeClass != WindowWidthSizeClass.Compact,
            )
        }
        composable(MainDestination.Servers.name) { ServersScreen() }
        // Settings gets open so that its buttons can push the apps, wifi and credentials routes.
        composable(MainDestination.Settings.name) { SettingsScreen(open) }
        composable(MainDestination.About.name) { AboutScreen(updateViewModel) }
        composable("apps") { SplitTunnelScreen(back) }
        composable("credentials") { CredentialsScreen(back) }
        composable("diagnostics") { DiagnosticsScreen(back) }
        composable("wifi") { WifiNetworksScreen(back) }
    }
}

/**
 * Each toggle applies change to the latest saved settings inside update, so the new value is
 * written and published at once; with no started manager the switch does nothing, and it keeps
 * showing the checked value passed in.
 */
@Composable
private fun SettingRow(label: String, checked: Boolean, change: (Settings, Boolean) -> Settings) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, onCheckedChange = { on -> Manager.current?.settings?.update { change(it, on) } })
    }
}

@Composable
fun SettingsScreen(open: (String) -> Unit) {
    // Either return leaves the screen empty: when no manager has started, or while the settings
    // are still null before setup is saved.
    val repository = Manager.current?.settings ?: return
    val settings = repository.data.collectAsState().value ?: return
    // The URL field keeps its own text state, seeded once, so the trimmed value that is saved
    // never replaces what the user is typing; every keystroke is still saved.
    val updateUrl = remember { mutableStateOf(settings.updateUrl) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        ScreenTitle(stringResource(R.string.settings_title), null)
        // Steps through ThemeMode in declaration order and wraps around: SYSTEM → LIGHT → DARK →
        // SYSTEM, since (2 + 1) % 3 = 0.
        OutlinedButton(onClick = {
            repository.update { it.copy(themeMode = ThemeMode.entries[(it.themeMode.ordinal + 1) % ThemeMode.entries.size]) }
        }, Modifier.padding(horizontal = 16.dp)) { Text(stringResource(R.string.settings_theme, settings.themeMode.name)) }
        SettingRow(stringResource(R.string.settings_block_screenshots), settings.blockScreenshots) { s, on -> s.copy(blockScreenshots = on) }
        SettingRow(stringResource(R.string.settings_hide_recents), settings.hideInRecents) { s, on -> s.copy(hideInRecents = on) }
        SettingRow(stringResource(R.string.settings_extended_info), settings.extendedInfo) { s, on -> s.copy(extendedInfo = on) }
        OutlinedTextField(
            updateUrl.value, { url -> updateUrl.value = url; repository.update { it.copy(updateUrl = url.trim()) } },
            Modifier.fillMaxWidth().padding(horizontal = 16.dp), label = { Text(stringResource(R.string.settings_update_url)) }, singleLine = true,
        )
        // Each pair is a route and its label; the routes must match ones registered in
        // MainNavHost.
        listOf("apps" to R.string.settings_apps, "wifi" to R.string.settings_wifi, "credentials" to R.string.credentials_title).forEach { (route, label) ->
            OutlinedButton(onClick = { open(route) }, Modifier.padding(horizontal = 16.dp)) { Text(stringResource(label)) }
        }
    }
}

@Composable
fun CredentialsScreen(onDone: () -> Unit) {
    val repository = Manager.current?.settings ?: return
    // The fields are seeded once from the current settings and saved only by the button, so
    // leaving through the title's close action discards any edits.
    val user = remember { mutableStateOf(repository.data.value?.username.orEmpty()) }
    val password = remember { mutableStateOf(repository.data.value?.password.orEmpty()) }
    Column(Modifier.fillMaxSize()) {
        ScreenTitle(stringResource(R.string.credentials_title), onDone)
        OutlinedTextField(user.value, { user.value = it }, Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            label = { Text(stringResource(R.string.credentials_username)) }, singleLine = true)
        OutlinedTextField(password.value, { password.value = it }, Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            label = { Text(stringResource(R.string.credentials_password)) }, singleLine = true,
            visualTransformation = PasswordVisualTransformation())
        // The username is trimmed but the password is stored exactly as typed, so leading or
        // trailing spaces stay part of it.
        Button(onClick = {
            repository.update { it.copy(username = user.value.trim(), password = password.value) }
            onDone()
        }, Modifier.padding(16.dp)) { Text(stringResource(R.string.save)) }
    }
}

@Composable
fun AboutScreen(updateViewModel: UpdateViewModel) {
    val context = LocalContext.current
    // A null versionName shows as an empty version.
    val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    Column(Modifier.fillMaxSize()) {
        ScreenTitle(stringResource(R.string.about_title), null)
        Text(stringResource(R.string.app_name) + " · " + stringResource(R.string.about_version, version), Modifier.padding(16.dp))
        // refresh only starts a check; any offer shows up later through UpdateViewModel's state.
        OutlinedButton(onClick = updateViewModel::refresh, Modifier.padding(horizontal = 16.dp)) {
            Text(stringResource(R.string.about_check_updates))
        }
    }
}
