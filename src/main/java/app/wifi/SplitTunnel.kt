/*
 * The split-tunnel screen's view model and state, its fixed list items and its sections. The mode and
 * the chosen apps are edited in the state and saved to the settings by controller.commit(); the VPN
 * session routes those apps through or around the tunnel.
 */
package app.wifi

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.installed.AppCounter
import app.installed.InstalledApp
import app.installed.InstalledAppsLoader
import app.installed.LogMasker
import app.installed.PackageHelper
import app.manager.Manager
import app.settings.SettingsController
import compose.MutableStateValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.profitsi.vpn.R
import semantics.SemanticsReceiver
import settings.SplitTunnelMode

/**
 * Holds the edits until controller commits them. connectPending turns true on any mode or app
 * edit.
 */
data class SplitTunnelState(
    val mode: SplitTunnelMode,
    val selected: Set<String>,
    val apps: List<InstalledApp> = emptyList(),
    val count: Int = 0,
    val loading: Boolean = true,
    val toggled: Boolean = false,
    val connectPending: Boolean = false,
) {
    /**
     * Returns every loaded app without filtering.
     */
    fun visibleApps(): List<InstalledApp> = apps
}

class SplitTunnelViewModel : ViewModel() {
    /**
     * Throws NullPointerException if no Manager is current when the view model is built.
     */
    private val manager = Manager.current!!
    private val helper = PackageHelper(manager.context)
    /**
     * Falls back to mode ALL with no chosen apps when the settings hold no data yet.
     */
    val state = MutableStateFlow(
        manager.settings.data.value.let { SplitTunnelState(it?.splitMode ?: SplitTunnelMode.ALL, it?.splitApps.orEmpty()) },
    )
    /**
     * The block reads state at commit time, so it saves the latest edits. Only the mode and the
     * chosen apps are written; count, apps and toggled are not.
     */
    val controller = SettingsController {
        val s = state.value
        manager.settings.update { it.copy(splitMode = s.mode, splitApps = s.selected) }
    }

    init {
        // Loading starts as soon as the view model is created.
        reload()
    }

    /** Loads the installed apps again, with system apps when the toggle is on. */
    fun reload() {
        viewModelScope.launch {
            // loading turns true before the load so the list can show its spinner meanwhile.
            state.update { it.copy(loading = true) }
            // Runs on the IO dispatcher. toggled is read once at the start, so a toggle flipped
            // during the load is not reflected in this result.
            val apps = withContext(Dispatchers.IO) { InstalledAppsLoader(helper, state.value.toggled).load() }
            // update merges into the latest state, so edits made during the load are kept.
            state.update { it.copy(apps = apps, loading = false) }
            recount()
        }
    }

    /**
     * Needs apps and selection in place first, which is why reload calls it after storing the
     * apps. It reads one snapshot and writes back only count.
     */
    suspend fun recount() {
        val s = state.value
        val count = AppCounter(s.mode, s.selected, helper, s.toggled).count()
        state.update { it.copy(count = count) }
    }

    fun setMode(mode: SplitTunnelMode) = change { it.copy(mode = mode) }

    fun toggleApp(app: InstalledApp) = change {
        // The key stored in selected is whatever LogMasker(6) returns for the app, and the cast
        // requires a String. Present keys are removed and absent ones added: toggling b in {a, b}
        // leaves {a}.
        val name = LogMasker(6)(app) as String
        it.copy(selected = if (name in it.selected) it.selected - name else it.selected + name)
    }

    private fun change(edit: (SplitTunnelState) -> SplitTunnelState) {
        // Every edit marks connectPending. The recount runs in its own coroutine, so count can
        // briefly trail the edit.
        state.update { edit(it).copy(connectPending = true) }
        viewModelScope.launch { recount() }
    }
}

/** Counts the apps again after the system-apps toggle changed. */
class ToggleTask(val vm: SplitTunnelViewModel, val showSystem: Boolean, continuation: Any?) : suspend (CoroutineScope) -> Unit {
    /**
     * Recounts from the view model's state at the time of the call.
     */
    override suspend fun invoke(scope: CoroutineScope) = vm.recount()
}

/**
 * Kept as vals so the same lambda instances are reused on each composition.
 */
object SplitTunnelItems {
    val loading: @Composable LazyItemScope.() -> Unit = {
        CircularProgressIndicator(Modifier.padding(16.dp))
    }
    val footer: @Composable LazyItemScope.() -> Unit = {
        Text(stringResource(R.string.split_footer), Modifier.padding(16.dp))
    }
    val allThroughVpn: @Composable LazyItemScope.() -> Unit = {
        Text(stringResource(R.string.split_all_through), Modifier.padding(16.dp))
    }
}

/** A section of the split-tunnel list: variant 0 picks the mode, variant 1 is the app count with the system-apps toggle. */
class SplitTunnelSectionLambda(
    val vm: SplitTunnelViewModel,
    val state: MutableStateValue,
    val variant: Int,
) : (Any?, androidx.compose.runtime.Composer, Int) -> Any? {
    /**
     * Composes Section into the caller's composer and hands back Unit as the lambda result.
     */
    override fun invoke(scope: Any?, composer: androidx.compose.runtime.Composer, changed: Int): Any? {
        runtime.Composer(composer).emit { Section() }
        return Unit
    }

    @Composable
    private fun Section() {
        // The cast requires the holder to contain a SplitTunnelState.
        val current = state.value as SplitTunnelState
        if (variant == 0) {
            Column {
                // The three modes are always shown in this fixed order.
                listOf(
                    SplitTunnelMode.ALL to R.string.vpn_split_mode_all,
                    SplitTunnelMode.INCLUDE to R.string.vpn_split_mode_include,
                    SplitTunnelMode.EXCLUDE to R.string.vpn_split_mode_exclude,
                ).forEach { (mode, label) ->
                    val text = stringResource(label)
                    // Only the row whose mode equals the current mode is selected, so exactly one
                    // row is selected.
                    val selected = current.mode == mode
                    // The status word is part of each row's semantics, so screen readers announce
                    // both label and state.
                    val status = stringResource(if (selected) R.string.split_selected else R.string.split_not_selected)
                    @Suppress("UNCHECKED_CAST")
                    Row(
                        Modifier.fillMaxWidth().selectable(selected) { vm.setMode(mode) }
                            .semantics(properties = ConnectionScreenLambda(1, text, status) as SemanticsReceiver.() -> Unit)
                            .padding(horizontal = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // With onClick null, the radio button only shows the state; the row's
                        // selectable modifier handles the tap.
                        RadioButton(selected, onClick = null)
                        Text(text)
                    }
                }
            }
        } else {
            Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                // Shows count as last written by recount, which can trail an edit that was just
                // made.
                Text(stringResource(R.string.split_count, current.count), Modifier.weight(1f))
                Text(stringResource(R.string.split_show_system))
                @Suppress("UNCHECKED_CAST")
                Switch(current.toggled, onCheckedChange = ToggleStateLambda(0, vm) as (Boolean) -> Unit)
            }
        }
    }
}
