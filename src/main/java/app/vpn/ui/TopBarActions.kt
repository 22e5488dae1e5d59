/* The home top bar's settings button and overflow menu. */
package app.vpn.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.profitsi.vpn.R
import theme.VpnThemeColors

/**
 * Provides the pieces of the home top bar: a settings icon button, the overflow icon tinted with
 * the VPN colour set's secondary text colour, and the two menu entries for diagnostics and about.
 */
@Composable
fun SettingsButton(onOpenSettings: () -> Unit) {
    IconButton(onClick = onOpenSettings) {
        Icon(Icons.Filled.Settings, contentDescription = stringResource(R.string.vpn_menu_settings))
    }
}

@Composable
fun OverflowMenuIcon(colors: VpnThemeColors) {
    // The icon has no click handler of its own, so the caller must supply the button that opens
    // the menu.
    Icon(Icons.Filled.MoreVert, contentDescription = stringResource(R.string.vpn_menu_more), tint = colors.textSecondary)
}

@Composable
fun OverflowMenuItems(
    onOpenDiagnostics: () -> Unit,
    onOpenAbout: () -> Unit,
    colors: VpnThemeColors,
    onDismiss: () -> Unit,
) {
    // Each item closes the menu before it navigates, so the menu isn't left open on return.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.vpn_menu_diagnostics), color = colors.text) },
        onClick = {
            onDismiss()
            onOpenDiagnostics()
        },
    )
    DropdownMenuItem(
        text = { Text(stringResource(R.string.vpn_menu_about), color = colors.text) },
        onClick = {
            onDismiss()
            onOpenAbout()
        },
    )
}
