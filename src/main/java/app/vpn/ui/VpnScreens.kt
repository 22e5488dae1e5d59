/*
 * Renders the main VPN screen from a MainUiState. showMainContent first turns the raw
 * VpnConnectionState into two things: a coarse ConnectionUiState, which picks buttons and colours,
 * and a localized status string. It then lays out the status section, action button, connection
 * info card and error card. It uses either a two-pane landscape row or a single scrolling column.
 * Group selection is driven by a local showGroupDialog flag, which the info card sets and the
 * GroupSelectionDialog clears. The private helpers read colours from LocalVpnColors and only
 * forward callbacks; they hold no state except the overflow menu's expanded flag.
 */
package app.vpn.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import components.ConnectionButton
import components.ConnectionInfoCard
import components.ConnectionOutlinedButton
import components.ConnectionProgressButton
import components.ConnectionStatusSection
import components.VpnTopBar
import lambdas.ComposableAction
import runtime.Composer
import ru.profitsi.vpn.R
import ru.profitsi.vpn.vpn.api.VpnConnectionState
import state.ConnectedState
import state.ConnectingState
import state.ConnectionUiState
import state.DisconnectingState
import state.ErrorState
import state.IdleState
import settings.SplitTunnelMode
import state.VpnGroupNames
import theme.LocalVpnColors
import theme.VpnDimens

/**
 * Picks the one primary action for the coarse state: connect for idle, reconnect after an error,
 * outlined disconnect when connected, and a progress button while connecting or disconnecting.
 */
@Composable
private fun showActionButton(
    status: ConnectionUiState,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    when (status) {
        IdleState -> {
            ConnectionButton(
                text = stringResource(R.string.vpn_connect_button),
                onClick = onConnect,
                modifier = modifier,
            )
        }
        is ErrorState -> {
            ConnectionButton(
                text = stringResource(R.string.vpn_reconnect_button),
                onClick = onConnect,
                modifier = modifier,
            )
        }
        ConnectedState -> {
            ConnectionOutlinedButton(
                text = stringResource(R.string.vpn_disconnect_button),
                onClick = onDisconnect,
                modifier = modifier,
                false,
                false,
                null,
            )
        }
        is ConnectingState -> {
            // Every in-progress state, including Reconnecting, arrives here as ConnectingState, so
            // the user can always cancel a connection attempt.
            ConnectionProgressButton(
                text = stringResource(R.string.vpn_cancel_connection_button),
                onClick = onCancel,
                modifier = modifier,
            )
        }
        DisconnectingState -> {
            // The empty lambda makes this progress button inert, so there is no action while a
            // disconnect is running.
            ConnectionProgressButton(
                text = stringResource(R.string.vpn_disconnecting_text),
                onClick = {},
                modifier = modifier,
            )
        }
    }
}

/**
 * Builds the info card's values by preferring live data from a Connected state, then the saved
 * server config, then fixed defaults.
 */
@Composable
private fun showConnectionInfo(
    uiState: MainUiState,
    onOpenServer: () -> Unit,
    onOpenApps: () -> Unit,
    onSelectGroup: () -> Unit,
) {
    val colors = LocalVpnColors.current

    val connectionState = uiState.state
    val serverConfig = uiState.serverConfig
    // This is non-null only in the Connected state, so in every other state all three values below
    // come from serverConfig or a default.
    val connected = connectionState as? VpnConnectionState.Connected

    // Fallback order: the connected group's display name, then the config's display name, then a
    // default name looked up by groupId, then a lookup by groupName; a blank result ends in the
    // "group not selected" string.
    val groupName =
        connected?.groupDisplayName
            ?: serverConfig?.groupDisplayName
            ?: serverConfig?.groupId?.let { groupId -> VpnGroupNames.defaultNameOrNull(groupId) }
            ?: VpnGroupNames.defaultNameOrNull(serverConfig?.groupName).orEmpty().ifBlank {
                stringResource(R.string.vpn_group_not_selected)
            }

    // While connected, the server's reported address wins; otherwise host and port are joined,
    // e.g. host "gw" and port 443 give "gw:443", and with no config a fixed host string is shown.
    val endpoint =
        connected?.serverAddress
            ?: serverConfig?.let { config ->
                "${config.host}:${config.port}"
            } ?: "vpn.example"

    // With neither a connection nor a split tunnel setting, routing is shown as all traffic
    // through the VPN.
    val splitTunnelMode =
        connected?.splitTunnelMode
            ?: serverConfig?.splitTunnelSettings?.mode
            ?: SplitTunnelMode.ALL_THROUGH_VPN

    ConnectionInfoCard(
        modifier = Modifier.fillMaxWidth(),
        isConnected = connected != null,
        padding = PaddingValues(VpnDimens.cardPadding),
    ) {
        ConnectedCardContent(
            groupText = groupName,
            groupClick = onSelectGroup,
            serverText = endpoint,
            serverClick = onOpenServer,
            splitMode = splitTunnelMode,
            splitModeClick = onOpenApps,
            connected = connected,
            stats = uiState.stats,
            colors = colors,
        )(this, Composer(currentComposer), 0)
    }
}

/**
 * Shows the error card only while the state is Error, animating its appearance and removal.
 */
@Composable
private fun showErrorAnimation(
    state: VpnConnectionState,
    onOpenCredentials: () -> Unit,
    onOpenDiagnostics: () -> Unit,
) {
    // The last Error is kept, so the exiting content still shows it while it animates out.
    var lastError by remember { mutableStateOf(state) }
    if (state is VpnConnectionState.Error) lastError = state
    AnimatedVisibility(
        visible = state is VpnConnectionState.Error,
    ) {
        ErrorVisibilityContent(lastError, onOpenCredentials, onOpenDiagnostics)(this, Composer(currentComposer), 0)
    }
}

@Composable
private fun showErrorDetails(
    error: VpnConnectionState.Error,
    onOpenCredentials: () -> Unit,
    onOpenDiagnostics: () -> Unit,
) {
    val colors = LocalVpnColors.current

    ConnectionInfoCard(
        modifier = Modifier.fillMaxWidth(),
    ) {
        ErrorCardContent(
            error = error,
            colors = colors,
            messageAction = onOpenCredentials,
            codeAction = onOpenDiagnostics,
        )(this, Composer(currentComposer), 0)
    }
}

/**
 * The compiled form of showErrorDetails, as ErrorVisibilityContent calls it.
 */
@Suppress("UNUSED_PARAMETER")
internal fun showErrorDetails(
    error: VpnConnectionState.Error,
    onOpenCredentials: ComposableAction,
    onOpenDiagnostics: ComposableAction,
    composer: Composer,
    changed: Int,
) = composer.emit { showErrorDetails(error, { onOpenCredentials() }, { onOpenDiagnostics() }) }

/**
 * Entry composable for the main screen; isWide only allows the two-pane layout, and the aspect
 * ratio check below must also pass.
 */
@Composable
fun showMainContent(
    uiState: MainUiState,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onCancel: () -> Unit,
    onOpenCredentials: () -> Unit,
    onOpenDiagnostics: () -> Unit,
    onOpenAbout: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenServer: () -> Unit,
    onOpenApps: () -> Unit,
    onGroupSelected: (String, String) -> Unit,
    isWide: Boolean,
    modifier: Modifier = Modifier,
) {
    val state = uiState.state

    // Collapses the many connection states into five: Connected, Disconnecting, Error carrying
    // userMessage, Idle for Disconnected and InitialSetup, and ConnectingState for everything
    // else, such as Preparing, Reconnecting or WaitingForMfa.
    val connectionStatus =
        when (state) {
            is VpnConnectionState.Connected -> ConnectedState
            is VpnConnectionState.Disconnecting -> DisconnectingState
            is VpnConnectionState.Error -> ErrorState(state.userMessage)
            VpnConnectionState.Disconnected,
            VpnConnectionState.InitialSetup,
            -> IdleState
            else -> ConnectingState()
        }

    // Unlike the coarse mapping, this gives each known intermediate state its own text, and any
    // state not listed falls back to the generic "connecting" string.
    val statusText =
        when (state) {
            is VpnConnectionState.Connected -> stringResource(R.string.vpn_status_connected)
            is VpnConnectionState.Error -> stringResource(R.string.vpn_status_error)
            VpnConnectionState.Disconnected,
            VpnConnectionState.InitialSetup,
            -> stringResource(R.string.vpn_status_disconnected)
            VpnConnectionState.Reconnecting -> stringResource(R.string.vpn_status_reconnecting)
            VpnConnectionState.Disconnecting -> stringResource(R.string.vpn_status_disconnecting)
            else ->
                when (state) {
                    VpnConnectionState.Preparing ->
                        stringResource(R.string.vpn_status_preparing)
                    VpnConnectionState.Connecting ->
                        stringResource(R.string.vpn_status_connecting_server)
                    VpnConnectionState.ValidatingCertificate ->
                        stringResource(R.string.vpn_status_validating_certificate)
                    VpnConnectionState.LoadingVpnGroups ->
                        stringResource(R.string.vpn_group_loading_status)
                    is VpnConnectionState.WaitingForGroupSelection ->
                        stringResource(R.string.vpn_group_selection_status)
                    is VpnConnectionState.ApplyingVpnGroup ->
                        stringResource(R.string.vpn_group_applying_status)
                    VpnConnectionState.Authenticating ->
                        stringResource(R.string.vpn_status_authenticating)
                    VpnConnectionState.WaitingForMfa ->
                        stringResource(R.string.vpn_status_waiting_mfa)
                    VpnConnectionState.ReceivingConfiguration ->
                        stringResource(R.string.vpn_status_receiving_configuration)
                    VpnConnectionState.CreatingTunnel ->
                        stringResource(R.string.vpn_status_creating_tunnel)
                    else -> stringResource(R.string.vpn_status_connecting)
                }
        }

    // Remembered across recompositions; both layouts set it through the info card's onSelectGroup
    // lambda.
    var showGroupDialog by remember { mutableStateOf(false) }

    val configuration = LocalConfiguration.current

    // Two-pane layout when wide layout is allowed and the screen is clearly landscape
    if (isWide && configuration.screenWidthDp.toFloat() / configuration.screenHeightDp >= 1.3f) {
        // The top bar sits above both panes, as in the single-column layout, so settings and the
        // overflow menu can be reached in either layout.
        Column(modifier = modifier.fillMaxSize()) {
            VpnTopBar(null) {
                SettingsButton(onOpenSettings)
                showOverflowMenu(onOpenDiagnostics, onOpenAbout)
            }
            Row(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(VpnDimens.spacingLarge),
            ) {
                // The left pane centres the status section, status text and action button; the
                // button width is capped at 420 dp.
                Column(
                    modifier =
                        Modifier
                            .weight(1f)
                            .fillMaxSize()
                            .padding(VpnDimens.spacingLarge),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    ConnectionStatusSection(connectionStatus, statusText, onConnect, onDisconnect, onCancel, null)
                    Spacer(Modifier.height(VpnDimens.spacingLarge))
                    showStatusText(statusText, connectionStatus)
                    Spacer(Modifier.height(VpnDimens.spacingLarge))
                    showActionButton(
                        connectionStatus,
                        onConnect,
                        onDisconnect,
                        onCancel,
                        Modifier.widthIn(max = 420.dp),
                    )
                }

                // The right pane scrolls on its own, so a tall info card plus an error card cannot
                // push the left pane's controls off screen.
                Column(
                    modifier =
                        Modifier
                            .weight(1f)
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(VpnDimens.spacingLarge),
                    verticalArrangement = Arrangement.Center,
                ) {
                    showConnectionInfo(uiState, onOpenServer, onOpenApps, { showGroupDialog = true })
                    Spacer(Modifier.height(VpnDimens.spacingMedium))
                    showErrorAnimation(state, onOpenCredentials, onOpenDiagnostics)
                }
            }
        }
    } else {
        Column(
            modifier =
                modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            VpnTopBar(null) {
                SettingsButton(onOpenSettings)
                showOverflowMenu(onOpenDiagnostics, onOpenAbout)
            }
            Spacer(Modifier.height(VpnDimens.spacingMedium))
            ConnectionStatusSection(connectionStatus, statusText, onConnect, onDisconnect, onCancel, null)
            Spacer(Modifier.height(VpnDimens.spacingMedium))
            showStatusText(statusText, connectionStatus)
            Spacer(Modifier.height(VpnDimens.spacingLarge))

            // Caps the card column at 560 dp so cards do not stretch across wide portrait screens.
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .widthIn(max = 560.dp)
                        .padding(horizontal = VpnDimens.spacingLarge),
            ) {
                // With no modifier, the action button takes the 560 dp column's width.
                showActionButton(connectionStatus, onConnect, onDisconnect, onCancel)
                Spacer(Modifier.height(VpnDimens.spacingMedium))
                showConnectionInfo(uiState, onOpenServer, onOpenApps, { showGroupDialog = true })
                Spacer(Modifier.height(VpnDimens.spacingMedium))
                showErrorAnimation(state, onOpenCredentials, onOpenDiagnostics)
            }

            Spacer(Modifier.height(VpnDimens.spacingExtraLarge))
        }
    }

    // The dialog sits outside both layout branches, so it shows the same way in either layout.
    if (showGroupDialog) {
        GroupSelectionDialog(
            uiState.serverConfig?.groupId,
            { groupId, groupName ->
                showGroupDialog = false
                onGroupSelected(groupId, groupName)
            },
            { showGroupDialog = false },
        )
    }
}

/**
 * Overflow menu in the top bar; expanded is local state, opened by the icon button and closed by
 * dismissal or by any menu item through onDismiss.
 */
@Composable
private fun showOverflowMenu(
    onOpenDiagnostics: () -> Unit,
    onOpenAbout: () -> Unit,
) {
    val colors = LocalVpnColors.current
    var expanded by remember { mutableStateOf(false) }

    IconButton(onClick = { expanded = true }) {
        OverflowMenuIcon(colors)
    }

    DropdownMenu(
        expanded = expanded,
        onDismissRequest = { expanded = false },
        containerColor = colors.menuBackground,
    ) {
        OverflowMenuItems(
            onOpenDiagnostics,
            onOpenAbout,
            colors,
            onDismiss = { expanded = false },
        )
    }
}

/**
 * Three stacked lines: a fixed title, the state-specific status text in a state colour, and a
 * fixed tap hint.
 */
@Composable
private fun showStatusText(
    text: String,
    status: ConnectionUiState,
) {
    val colors = LocalVpnColors.current

    // The when is an expression with no else, so adding a ConnectionUiState subtype requires a new
    // branch here; idle uses the tertiary text colour.
    val statusColor =
        when (status) {
            ConnectedState -> colors.connected
            is ErrorState -> colors.error
            is ConnectingState, DisconnectingState -> colors.inProgress
            IdleState -> colors.textTertiary
        }

    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.vpn_status_title),
            color = colors.textSecondary,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineSmall,
        )

        Spacer(Modifier.height(VpnDimens.spacingSmall))

        Text(
            text = text,
            color = statusColor,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium,
        )

        Spacer(Modifier.height(VpnDimens.spacingSmall))

        Text(
            text = stringResource(R.string.vpn_status_tap_hint),
            modifier = Modifier.padding(horizontal = VpnDimens.spacingLarge),
            color = colors.textTertiary,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
