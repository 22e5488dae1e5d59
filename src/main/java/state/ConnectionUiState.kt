/* The coarse connection state that picks the VPN screen's buttons and colours. */
package state

sealed interface ConnectionUiState

object IdleState : ConnectionUiState

class ConnectingState : ConnectionUiState

object ConnectedState : ConnectionUiState

object DisconnectingState : ConnectionUiState

class ErrorState(val message: String) : ConnectionUiState
