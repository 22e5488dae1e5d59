/*
 * The first-run setup: the server URL and the provider, each flagged when missing. Saving stores the
 * settings, so the root state leaves setup, and then asks to connect. The block sheet tells what to do
 * when a network blocks the VPN.
 */
package app.setup

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.theme.AppBackground
import app.wifi.WifiActionLambda
import kotlinx.coroutines.flow.update
import ru.profitsi.vpn.R
import setup.SetupViewModel

/**
 * Shows the setup form backed by SetupViewModel's state flow. Each field writes its text straight
 * into that flow and clears its own error flag, so an error goes away as soon as the user types.
 * The save button runs the view model's action with a callback that requests the connection, and
 * it is disabled while saving is set. BlockSheetContent is a separate card that shows the help
 * text and closes through its callback.
 */
@Composable
fun SetupScreen(onRequestConnect: () -> Unit, onOpenBlockSheet: () -> Unit, modifier: Modifier?) {
    // The view model is scoped to the current owner, so the typed values outlive recomposition and
    // configuration changes.
    val vm = viewModel { SetupViewModel() }
    val state = vm.state.collectAsState().value
    // A null modifier falls back to a plain Modifier inside AppBackground.
    AppBackground(modifier) {
        Column(Modifier.fillMaxSize().padding(24.dp)) {
            Text(stringResource(R.string.setup_title), style = MaterialTheme.typography.headlineSmall)
            // update applies the copy on the flow with compare-and-set, so a change made by the
            // view model at the same time isn't overwritten.
            OutlinedTextField(
                state.url, { url -> vm.state.update { it.copy(url = url, urlBlank = false) } }, Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.setup_url)) }, isError = state.urlBlank, singleLine = true,
                supportingText = { if (state.urlBlank) Text(stringResource(R.string.setup_url_error)) },
            )
            OutlinedTextField(
                state.isp, { isp -> vm.state.update { it.copy(isp = isp, ispEmpty = false) } }, Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.setup_isp)) }, isError = state.ispEmpty, singleLine = true,
                supportingText = { if (state.ispEmpty) Text(stringResource(R.string.setup_isp_error)) },
            )
            // Disabled while saving, so a second tap can't start another save.
            Button(
                onClick = { WifiActionLambda(4, vm, { onRequestConnect() }).invoke() },
                Modifier.fillMaxWidth(), enabled = !state.saving,
            ) { Text(stringResource(R.string.save)) }
            // Only hands the request to the caller; this screen keeps no state for the sheet.
            TextButton(onClick = onOpenBlockSheet) { Text(stringResource(R.string.setup_blocked)) }
        }
    }
}

@Composable
fun BlockSheetContent(onClose: () -> Unit) {
    Surface(Modifier.fillMaxWidth().padding(16.dp), shape = MaterialTheme.shapes.large) {
        Column(Modifier.padding(24.dp)) {
            Text(stringResource(R.string.block_title), style = MaterialTheme.typography.titleLarge)
            Text(stringResource(R.string.block_text), Modifier.padding(vertical = 16.dp))
            TextButton(onClick = onClose) { Text(stringResource(R.string.close)) }
        }
    }
}
