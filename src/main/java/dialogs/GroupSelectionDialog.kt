package dialogs

import androidx.compose.runtime.Composable

@Composable
fun GroupSelectionDialog(defaultGroupId: String?, selectGroup: (String, String) -> Unit, cancelGroupSelection: () -> Unit) =
    app.vpn.ui.GroupSelectionDialog(defaultGroupId, selectGroup, cancelGroupSelection)
