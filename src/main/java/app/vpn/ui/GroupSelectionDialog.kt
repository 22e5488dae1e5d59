/*
 * Lets the user pick a VPN group: the gateway's groups as radio rows, the default one chosen first.
 * Confirm hands on the chosen id and name; dismiss or cancel hands on nothing.
 */
package app.vpn.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import ru.profitsi.vpn.R
import ru.profitsi.vpn.vpn.api.VpnGroup
import state.VpnGroupNames

/**
 * Shows the groups, by default those from VpnGroupNames, as radio rows in an alert dialog and
 * keeps the chosen one in remembered state. The first choice is the group whose id equals
 * defaultGroupId, or else the first group, so confirm is disabled only when the list is empty.
 */
@Composable
fun GroupSelectionDialog(
    defaultGroupId: String?,
    selectGroup: (String, String) -> Unit,
    cancelGroupSelection: () -> Unit,
    groups: List<VpnGroup> = VpnGroupNames.groups(),
) {
    // Keyed on groups and defaultGroupId, so a new list or a new default resets the choice; for
    // example, default "b" in [a, b] preselects b, while an id not in the list picks a.
    var chosen by remember(groups, defaultGroupId) {
        mutableStateOf(groups.firstOrNull { it.id == defaultGroupId } ?: groups.firstOrNull())
    }
    AlertDialog(
        onDismissRequest = cancelGroupSelection,
        title = { Text(stringResource(R.string.vpn_group_dialog_title)) },
        text = {
            Column {
                // The whole row is selectable as well as its radio button, so tapping the name
                // also picks the group.
                groups.forEach { group ->
                    Row(
                        Modifier.fillMaxWidth().selectable(selected = group == chosen, onClick = { chosen = group }),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = group == chosen, onClick = { chosen = group })
                        Text(group.name)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { chosen?.let { selectGroup(it.id, it.name) } }, enabled = chosen != null) {
                Text(stringResource(R.string.vpn_group_dialog_confirm))
            }
        },
        dismissButton = {
            TextButton(onClick = cancelGroupSelection) { Text(stringResource(R.string.vpn_cancel_connection_button)) }
        },
    )
}
