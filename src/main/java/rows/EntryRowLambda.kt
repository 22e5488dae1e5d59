/* One row of the picker list: the entry's label, marked when it is the chosen one; a tap chooses it. */
package rows

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.installed.LogMasker
import app.wifi.WifiActionLambda
import model.PickerEntry
import picker.PickerViewModel

/**
 * Called once per list item with the item's index; scope and changed are never read, and the
 * result is always Unit.
 */
class EntryRowLambda(val kind: Int, val entries: List<PickerEntry>) : (Any?, Any?, androidx.compose.runtime.Composer, Int) -> Any? {
    override fun invoke(scope: Any?, index: Any?, composer: androidx.compose.runtime.Composer, changed: Int): Any? {
        // The index must be an Int within the bounds of entries, or the cast or the list lookup
        // throws.
        val entry = entries[index as Int]
        runtime.Composer(composer).emit { EntryRow(entry) }
        return Unit
    }

    @Composable
    private fun EntryRow(entry: PickerEntry) {
        // With an initializer, viewModel returns the PickerViewModel already stored for the
        // current owner and creates one only on the first call, so every row reads and writes the
        // same state.
        val vm = viewModel { PickerViewModel() }
        // The row counts as chosen when LogMasker(7) gives the same result for the chosen entry
        // and for this row's entry; with nothing chosen the left side is null.
        val selected = vm.state.collectAsState().value.selected?.let { LogMasker(7)(it) } == LogMasker(7)(entry)
        Row(
            Modifier.fillMaxWidth().selectable(selected) { WifiActionLambda(1, vm, entry).invoke() }.padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // onClick is null so the radio button takes no tap of its own, and the row's
            // selectable modifier handles the tap instead.
            RadioButton(selected, onClick = null)
            Text(entry.label)
        }
    }
}
