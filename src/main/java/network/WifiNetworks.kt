/*
 * The trusted Wi-Fi networks screen's view model and its tasks. The list is edited in the state and
 * saved by commit; the current network's name comes from WifiManager once location access is granted.
 */
package network

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.manager.Manager
import app.settings.SettingsController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import status.StatusInfo

data class WifiNetworksState(
    val networks: List<String>,
    val currentSsid: String? = null,
    val trusted: Boolean = false,
    val status: StatusInfo = StatusInfo(busy = false),
)

class WifiNetworksViewModel : ViewModel() {
    private val manager = Manager.current!!
    val state = MutableStateFlow(WifiNetworksState(manager.settings.data.value?.wifiNetworks.orEmpty().sorted()))
    val controller = SettingsController {
        manager.settings.update { it.copy(wifiNetworks = state.value.networks.toSet()) }
    }

    fun launchTask(task: suspend (CoroutineScope) -> Unit) = viewModelScope.launch(block = task)

    fun hasBackgroundLocation(): Boolean =
        manager.context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED

    /** The connected network's name without its quotes, or null when there is none. */
    fun currentSsid(): String? {
        val wifi = manager.context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        @Suppress("DEPRECATION")
        val ssid = wifi.connectionInfo?.ssid?.removeSurrounding("\"")
        return ssid?.takeIf { it.isNotBlank() && it != WifiManager.UNKNOWN_SSID }
    }
}

/** Checks the saved networks against the current one while the screen shows busy. */
class ApplyNetworksTask(val vm: WifiNetworksViewModel, continuation: Any?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        vm.state.update { it.copy(status = StatusInfo(busy = true)) }
        val ssid = vm.currentSsid()
        vm.state.update { it.copy(currentSsid = ssid, trusted = ssid != null && ssid in it.networks, status = StatusInfo(busy = false)) }
    }
}

/** Adds a network by name, or takes it off the list when it is there. */
class SsidUpdateTask(val vm: WifiNetworksViewModel, val name: String, continuation: Any?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val ssid = name.trim()
        if (ssid.isEmpty()) return
        vm.state.update { it.copy(networks = if (ssid in it.networks) it.networks - ssid else (it.networks + ssid).sorted()) }
    }
}

/** With location access granted, reads the current network and adds it to the list. */
class LocationGrantedTask(val vm: WifiNetworksViewModel, val granted: Boolean, continuation: Any?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val ssid = vm.currentSsid() ?: return
        vm.state.update { it.copy(currentSsid = ssid, networks = (it.networks + ssid).distinct().sorted()) }
    }
}

/** Removes a lifecycle observer from its owner when the composition leaves. */
class LifecycleObserverDisposer(
    val owner: LifecycleOwner,
    val observer: LifecycleEventObserver,
    val kind: Int,
) : DisposableEffectResult {
    override fun dispose() = owner.lifecycle.removeObserver(observer)
}
