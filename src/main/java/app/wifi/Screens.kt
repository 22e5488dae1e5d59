/*
 * The screens that compose the hand-written list and action lambdas: split tunnel, trusted Wi-Fi
 * networks, the server picker and the diagnostics monitor.
 */
package app.wifi

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import compose.MutableStateValue
import lazy.LazyListContent
import monitor.MonitorContent
import monitor.MonitorLoading
import monitor.MonitorUiState
import monitor.StartListener
import network.WifiNetworksViewModel
import permissions.PermissionLauncher
import picker.PickerViewModel
import ru.profitsi.vpn.R
import ru.profitsi.vpn.vpn.api.VpnConnectionState
import ru.profitsi.vpn.vpn.service.NativeVpnService
import status.StatusInfo

/** A screen title with its back button. */
@Composable
fun ScreenTitle(title: String, onBack: (() -> Unit)?) {
    Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The back button appears only when onBack is non-null; ServersScreen passes null and so
        // shows just the title.
        onBack?.let { TextButton(onClick = it) { Text(stringResource(R.string.back)) } }
        Text(title, Modifier.padding(8.dp))
    }
}

/** A state holder that follows a flow, as the list lambdas read it. */
@Composable
fun <T> rememberStateValue(flow: kotlinx.coroutines.flow.StateFlow<T>): MutableStateValue {
    // Keyed on the flow, so a different flow gets a fresh holder. Seeding it with flow.value lets
    // the first frame show data before collection starts.
    val holder = remember(flow) { mutableStateOf<Any?>(flow.value) }
    // Collection stops when the screen leaves composition or the flow changes. Each write to the
    // holder recomposes whatever read its value, including the list lambdas that cast it.
    LaunchedEffect(flow) { flow.collect { holder.value = it } }
    // Returns the MutableState itself rather than its value, so lambdas that read it later still
    // see newer values.
    return holder
}

@Composable
fun SplitTunnelScreen(onDone: () -> Unit) {
    // Scoped to the current ViewModelStoreOwner, so unsaved edits outlive recomposition. The
    // factory runs only when no instance exists yet.
    val vm = viewModel { SplitTunnelViewModel() }
    val state = rememberStateValue(vm.state)
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ScreenTitle(stringResource(R.string.split_title), onDone)
            Button(onClick = { WifiActionLambda(0, vm, onDone).invoke() }) { Text(stringResource(R.string.save)) }
        }
        // weight(1f) gives the list the height left under the title row. The lambda gets the
        // LazyColumn's scope wrapped in LazyListContent and adds its items to it.
        LazyColumn(Modifier.weight(1f)) { ConnectionScreenLambda(0, vm, state)(LazyListContent(this)) }
    }
}

@Composable
fun WifiNetworksScreen(onBack: () -> Unit) {
    val vm = viewModel { WifiNetworksViewModel() }
    // Collected once at the top, so every state change recomposes the whole screen.
    val state = vm.state.collectAsState().value
    // The cast needs the hosting context to be a ComponentActivity; any other context throws
    // ClassCastException.
    val activity = LocalContext.current as ComponentActivity
    // Keyed on the view model, so the launcher is built once per view model and not again on each
    // recomposition.
    val launcher = remember(vm) {
        ConnectionScreenLambda(2, vm, PermissionLauncher(activity) { it }).let { result -> PermissionLauncher(activity) { result(it) } }
    }
    // The typed name outlives recomposition but not a configuration change, because it uses
    // remember rather than rememberSaveable.
    val name = remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize()) {
        ScreenTitle(stringResource(R.string.wifi_title)) { WifiActionLambda(5, state.status, onBack).invoke() }
        // Shown only when an SSID is known and the trusted flag is set; either one missing hides
        // the line.
        state.currentSsid?.takeIf { state.trusted }?.let { Text(stringResource(R.string.wifi_trusted, it), Modifier.padding(16.dp)) }
        Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(name.value, { name.value = it }, Modifier.weight(1f), label = { Text(stringResource(R.string.wifi_name)) })
            // The field is emptied right after the tap.
            TextButton(onClick = { WifiActionLambda(3, vm, name.value).invoke(); name.value = "" }) { Text(stringResource(R.string.wifi_add)) }
        }
        OutlinedButton(onClick = { launcher.launch("android.permission.ACCESS_FINE_LOCATION") }, Modifier.padding(16.dp)) {
            Text(stringResource(R.string.wifi_add_current))
        }
        LazyColumn(Modifier.weight(1f)) {
            // Rows carry no key, so Compose tracks them by position.
            items(state.networks) { ssid ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(ssid, Modifier.weight(1f))
                    TextButton(onClick = { WifiActionLambda(3, vm, ssid).invoke() }) { Text(stringResource(R.string.wifi_remove)) }
                }
            }
        }
        Button(onClick = { WifiActionLambda(2, vm, onBack).invoke() }, Modifier.padding(16.dp)) { Text(stringResource(R.string.save)) }
    }
}

@Composable
fun ServersScreen() {
    val vm = viewModel { PickerViewModel() }
    val state = rememberStateValue(vm.state)
    Column(Modifier.fillMaxSize()) {
        ScreenTitle(stringResource(R.string.servers_title), null)
        // The empty message sits above the list, and the list is still composed under it.
        if (vm.state.collectAsState().value.items.isEmpty()) Text(stringResource(R.string.servers_empty), Modifier.padding(16.dp))
        LazyColumn(Modifier.weight(1f)) { ToggleStateLambda(2, state)(LazyListContent(this)) }
    }
}

@Composable
fun DiagnosticsScreen(onBack: () -> Unit) {
    // Stays MonitorLoading until listener.onStart runs once; only then does the screen show lines.
    val ui = remember { mutableStateOf<MonitorUiState>(MonitorLoading) }
    val connection = NativeVpnService.state.collectAsState().value
    val listener = remember {
        object : StartListener {
            override fun onStart() {
                // Busy means any state other than Connected, Disconnected or Error. The state is
                // read at call time, not taken from the collected connection, and toList copies
                // the log as a snapshot.
                val busy = NativeVpnService.state.value !is VpnConnectionState.Connected &&
                    NativeVpnService.state.value !is VpnConnectionState.Disconnected &&
                    NativeVpnService.state.value !is VpnConnectionState.Error
                ui.value = MonitorContent(StatusInfo(busy), NativeVpnService.log.toList())
            }
        }
    }
    val owner = LocalLifecycleOwner.current
    // Runs again if the lifecycle owner changes. The lambda's result is cast to
    // DisposableEffectResult, which Compose calls when the effect leaves.
    DisposableEffect(owner) { ConnectionScreenLambda(3, owner, listener)(null) as DisposableEffectResult }
    // Each connection change refreshes the content, but only after a first onStart has filled it.
    // Changes before that are ignored.
    LaunchedEffect(connection) { if (ui.value is MonitorContent) listener.onStart() }
    val content = ui.value
    Column(Modifier.fillMaxSize()) {
        // A back tap does nothing while the monitor is still loading.
        ScreenTitle(stringResource(R.string.diagnostics_title)) { if (content is MonitorContent) WifiActionLambda(6, content, onBack).invoke() }
        if (content is MonitorContent) {
            LazyColumn(Modifier.weight(1f).padding(horizontal = 16.dp)) { items(content.lines) { Text(it) } }
        }
    }
}
