/*
 * The app update: refresh asks the update server set in the settings for its newest version and offers
 * it when it is newer than the app's own; download fetches the package into app storage, and install
 * hands on the intent that opens it.
 */
package app.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.manager.Manager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.profitsi.vpn.R
import java.io.File
import java.net.URL

/**
 * Runs the app update as a state machine: Idle, then Available once refresh finds a newer version,
 * Downloading after download, then Downloaded, or Available again if the fetch fails. handleState
 * does the fetch and must be called by whoever observes state, since download only changes the
 * state. install publishes a view intent that the caller starts and then clears with
 * onInstallIntentHandled. UpdateDialog shows each non-idle state with its matching action.
 */
sealed interface UpdateState {
    object Idle : UpdateState
    data class Available(val version: String) : UpdateState
    data class Downloading(val version: String) : UpdateState
    data class Downloaded(val version: String, val file: File) : UpdateState
}

class UpdateViewModel : ViewModel() {
    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = _state
    private val _installIntent = MutableStateFlow<Intent?>(null)
    val installIntent: StateFlow<Intent?> = _installIntent
    /**
     * The version the user turned down; refresh won't offer it again while this view model lives.
     */
    private var dismissed: String? = null

    /**
     * Trailing slashes are trimmed so that appending "/version" leaves one slash; the result is
     * empty when there is no manager, no saved settings or no URL.
     */
    private fun serverUrl() = Manager.current?.settings?.data?.value?.updateUrl?.trimEnd('/').orEmpty()

    fun refresh() {
        // An empty server URL ends the check before any network call.
        val url = serverUrl().ifEmpty { return }
        val context = Manager.current?.context ?: return
        viewModelScope.launch {
            // Any failure, such as a malformed URL or no network, becomes null and the check ends
            // quietly; the body is trimmed, so a trailing newline doesn't count.
            val newest = withContext(Dispatchers.IO) { runCatching { URL("$url/version").readText().trim() }.getOrNull() }
            val own = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0"
            // Offers only from Idle, so a check during an open offer or a download changes
            // nothing; a missing own version counts as "0", so any version with a positive part is
            // newer.
            if (newest != null && newest != dismissed && _state.value == UpdateState.Idle && isNewer(newest, own)) {
                _state.value = UpdateState.Available(newest)
            }
        }
    }

    /** Downloads the package while the state asks for it. */
    suspend fun handleState(context: Context, state: UpdateState) {
        // Every other state returns at once, so calling this on each emitted state downloads only
        // while Downloading.
        if (state !is UpdateState.Downloading) return
        // The package always goes to the same file in app-private storage and replaces any earlier
        // download.
        val file = File(context.filesDir, "update.apk")
        val done = withContext(Dispatchers.IO) {
            // The URL is read again here, so a settings change between refresh and download takes
            // effect; a failed fetch falls back to Available so the user can try again.
            runCatching { file.writeBytes(URL(serverUrl() + "/app.apk").readBytes()) }.isSuccess
        }
        _state.value = if (done) UpdateState.Downloaded(state.version, file) else UpdateState.Available(state.version)
    }

    fun download() {
        (_state.value as? UpdateState.Available)?.let { _state.value = UpdateState.Downloading(it.version) }
    }

    fun dismiss() {
        // Remembers the shown version so refresh skips it; from Idle the earlier dismissed version
        // stays.
        dismissed = when (val s = _state.value) {
            is UpdateState.Available -> s.version
            is UpdateState.Downloading -> s.version
            is UpdateState.Downloaded -> s.version
            UpdateState.Idle -> dismissed
        }
        _state.value = UpdateState.Idle
    }

    fun install() {
        // Outside Downloaded nothing is published.
        val downloaded = _state.value as? UpdateState.Downloaded ?: return
        // A file URI to the app-private package; the intent is only stored in installIntent, and
        // starting it is left to its collector.
        _installIntent.value = Intent(Intent.ACTION_VIEW)
            .setDataAndType(Uri.fromFile(downloaded.file), "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    /**
     * Until this is called, the same intent stays published and the state stays Downloaded.
     */
    fun onInstallIntentHandled() {
        _installIntent.value = null
        _state.value = UpdateState.Idle
    }

    companion object {
        /**
         * Compares dot-separated numbers part by part, padding the shorter list with zeros and
         * reading non-numbers as 0: 1.10 against 1.9 gives 10 − 9 > 0, so true, while 1.2 against
         * 1.2.0 is equal and gives false.
         */
        fun isNewer(version: String, than: String): Boolean {
            val a = version.split('.').map { it.toIntOrNull() ?: 0 }
            val b = than.split('.').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(a.size, b.size)) {
                val d = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
                if (d != 0) return d > 0
            }
            return false
        }
    }
}

@Composable
fun UpdateDialog(state: UpdateState, onDownload: () -> Unit, onDismiss: () -> Unit, onInstall: () -> Unit) {
    // Idle returns before any dialog is built, so the dialog exists only while an update is in
    // progress.
    val version = when (state) {
        is UpdateState.Available -> state.version
        is UpdateState.Downloading -> state.version
        is UpdateState.Downloaded -> state.version
        UpdateState.Idle -> return
    }
    // While Downloading there is no confirm button, only Later, which dismisses and remembers the
    // version.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.update_title)) },
        text = { Text(stringResource(if (state is UpdateState.Downloading) R.string.update_downloading else R.string.update_text, version)) },
        confirmButton = {
            when (state) {
                is UpdateState.Downloaded -> TextButton(onClick = onInstall) { Text(stringResource(R.string.update_install)) }
                is UpdateState.Available -> TextButton(onClick = onDownload) { Text(stringResource(R.string.update_download)) }
                else -> {}
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.update_later)) } },
    )
}
