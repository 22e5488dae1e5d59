/*
 * The VPN home screen's view model: the service's connection state and server config with the seconds
 * since the session connected, and the actions that start, stop or steer the VPN service.
 */
package app.vpn.ui

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import ru.profitsi.vpn.vpn.api.VpnConnectionState
import ru.profitsi.vpn.vpn.service.NativeVpnService

/**
 * Seconds since connect are computed here from the service's shared state rather than stored, so
 * every collector of uiState sees the same count.
 */
class VpnViewModel : ViewModel() {
    /**
     * Emits once straight away and then about once a second, with no end. It only makes the
     * combine below run again, so the seconds advance while state and config stay unchanged.
     */
    private val ticker = flow {
        while (true) {
            emit(Unit)
            delay(1000)
        }
    }

    /**
     * Eagerly keeps collecting, and so ticking, from construction until viewModelScope ends, even
     * with no observers. Seconds are whole seconds on the elapsedRealtime clock, truncated: 125400
     * − 5400 = 120000 ms gives 120. Any state but Connected gives 0.
     */
    val uiState: StateFlow<MainUiState> =
        combine(NativeVpnService.state, NativeVpnService.config, ticker) { state, config, _ ->
            val seconds = if (state is VpnConnectionState.Connected) {
                (SystemClock.elapsedRealtime() - NativeVpnService.connectedAt) / 1000
            } else 0
            MainUiState(state, config, ConnectionStats(seconds, config))
        }.stateIn(
            viewModelScope, SharingStarted.Eagerly,
            MainUiState(NativeVpnService.state.value, NativeVpnService.config.value),
        )

    /**
     * Starts the service through an intent with ACTION_CONNECT, so the service is created if it
     * isn't running. The other actions call it directly.
     */
    fun connect(context: Context) {
        context.startService(Intent(context, NativeVpnService::class.java).setAction(NativeVpnService.ACTION_CONNECT))
    }

    fun disconnect() = NativeVpnService.disconnect()

    fun cancel() = disconnect()

    fun selectGroup(id: String, name: String) = NativeVpnService.selectGroup(id, name)

    fun cancelGroupSelection() = NativeVpnService.cancelGroupSelection()
}
