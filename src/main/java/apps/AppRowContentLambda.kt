/* One row of the split-tunnel app list: the app's label with a check box that adds it to or takes it off the chosen apps. */
package apps

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.installed.InstalledApp
import app.wifi.SplitTunnelState
import app.wifi.SplitTunnelViewModel
import compose.MutableStateValue

class AppRowContentLambda(
    val apps: List<InstalledApp>,
    val vm: SplitTunnelViewModel,
    val state: MutableStateValue,
    val kind: Int,
) : (Any?, Any?, androidx.compose.runtime.Composer, Int) -> Any? {
    override fun invoke(scope: Any?, index: Any?, composer: androidx.compose.runtime.Composer, changed: Int): Any? {
        // The index arrives as Any? and must be an Int within apps' range. Otherwise the call
        // throws ClassCastException or IndexOutOfBoundsException.
        val app = apps[index as Int]
        runtime.Composer(composer).emit { AppRow(app) }
        return Unit
    }

    @Composable
    private fun AppRow(app: InstalledApp) {
        // Read during composition, so a change to the chosen set recomposes the row with the new
        // mark.
        val checked = app.packageName in (state.value as SplitTunnelState).selected
        Row(
            Modifier.fillMaxWidth().toggleable(checked) { vm.toggleApp(app) }.padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(checked, onCheckedChange = null)
            Text(app.label)
        }
    }
}
