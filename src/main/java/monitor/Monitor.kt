/* The diagnostics monitor: its state, and the listener told when the screen starts. */
package monitor

import status.StatusInfo

sealed interface MonitorUiState

object MonitorLoading : MonitorUiState

data class MonitorContent(val status: StatusInfo, val lines: List<String>) : MonitorUiState

interface StartListener {
    fun onStart()
}
