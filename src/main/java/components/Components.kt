/* The VPN home screen's building blocks: action buttons, the status circle, the info card and the top bar. */
package components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import ru.profitsi.vpn.R
import state.ConnectedState
import state.ConnectingState
import state.ConnectionUiState
import state.DisconnectingState
import state.ErrorState
import state.IdleState
import theme.LocalVpnColors
import theme.VpnDimens

@Composable
fun ConnectionButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Full width at the shared button height, filled with the accent colour.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(VpnDimens.buttonHeight),
        colors = ButtonDefaults.buttonColors(containerColor = LocalVpnColors.current.accent),
    ) { Text(text) }
}

@Composable
fun ConnectionOutlinedButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    destructive: Boolean = false,
    compact: Boolean = false,
    icon: Any? = null,
) {
    OutlinedButton(onClick = onClick, modifier = modifier.fillMaxWidth().height(VpnDimens.buttonHeight)) {
        Text(text, color = LocalVpnColors.current.accent)
    }
}

@Composable
fun ConnectionProgressButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // An 18 dp spinner with a 2 dp stroke comes before the text, both in the in-progress colour.
    OutlinedButton(onClick = onClick, modifier = modifier.fillMaxWidth().height(VpnDimens.buttonHeight)) {
        CircularProgressIndicator(Modifier.size(18.dp), color = LocalVpnColors.current.inProgress, strokeWidth = 2.dp)
        Spacer(Modifier.width(VpnDimens.spacingMedium))
        Text(text, color = LocalVpnColors.current.inProgress)
    }
}

/** The round status indicator; a tap does what the state's button does. */
@Composable
fun ConnectionStatusSection(
    status: ConnectionUiState,
    statusText: String,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier?,
) {
    val colors = LocalVpnColors.current
    // Connected taps disconnect, Error and Idle taps connect, Connecting taps cancel, and
    // Disconnecting taps do nothing. Each state also picks the circle's colour.
    val (color, onTap) = when (status) {
        ConnectedState -> colors.connected to onDisconnect
        is ErrorState -> colors.error to onConnect
        is ConnectingState -> colors.inProgress to onCancel
        DisconnectingState -> colors.inProgress to {}
        IdleState -> colors.muted to onConnect
    }
    // A null modifier falls back to Modifier. clip comes before background and clickable so both
    // the fill and the touch ripple stay inside the circle. The status text becomes the content
    // description.
    Box(
        (modifier ?: Modifier)
            .size(140.dp)
            .clip(CircleShape)
            .background(color)
            .clickable(onClick = onTap)
            .semantics { contentDescription = statusText },
        contentAlignment = Alignment.Center,
    ) {
        // The icon has no description of its own, so screen readers announce only the status text.
        Icon(Icons.Filled.Lock, contentDescription = null, tint = Color.White, modifier = Modifier.size(56.dp))
    }
}

@Composable
fun ConnectionInfoCard(
    modifier: Modifier = Modifier,
    isConnected: Boolean = false,
    padding: PaddingValues = PaddingValues(VpnDimens.cardPadding),
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = LocalVpnColors.current
    // A connected card is tinted with the connected colour at 8% alpha; otherwise it uses the card
    // background.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        color = if (isConnected) colors.connected.copy(alpha = 0.08f) else colors.cardBackground,
    ) {
        Column(Modifier.padding(padding), content = content)
    }
}

@Composable
fun VpnTopBar(modifier: Modifier?, actions: @Composable RowScope.() -> Unit) {
    // A null modifier falls back to Modifier.
    Row(
        (modifier ?: Modifier).fillMaxWidth().padding(horizontal = VpnDimens.spacingMedium, vertical = VpnDimens.spacingSmall),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) makes the title take the free width, which pushes the actions to the end.
        Text(
            stringResource(R.string.app_name),
            modifier = Modifier.weight(1f),
            color = LocalVpnColors.current.text,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
        )
        actions()
    }
}
