/*
 * Emits the error details only when the captured connection state is an Error. It hands the state,
 * both actions, the composer and zero to showErrorDetails; any other state composes nothing.
 */
package app.vpn.ui

import lambdas.ComposableAction
import lambdas.ComposableLambda

import runtime.Composer

import ru.profitsi.vpn.vpn.api.VpnConnectionState

class ErrorVisibilityContent(
    val connectionState: VpnConnectionState,
    val errorContent: ComposableAction,
    val errorAction: ComposableAction,
) : ComposableLambda {
    override fun invoke(
        scope: Any,
        composerValue: Any,
        changed: Any,
    ) {
        val composer = composerValue as Composer
        if (connectionState is VpnConnectionState.Error) {
            showErrorDetails(connectionState, errorContent, errorAction, composer, 0)
        }
    }
}
