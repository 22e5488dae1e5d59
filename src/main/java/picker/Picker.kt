/*
 * The server picker: the VPN groups the gateway offered, and the one chosen, which is saved as the
 * group the next session uses.
 */
package picker

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.manager.Manager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import model.PickerEntry
import state.VpnGroupNames

data class PickerState(val items: List<PickerEntry>, val selected: PickerEntry?)

class PickerViewModel : ViewModel() {
    private val settings = Manager.current!!.settings
    val state = MutableStateFlow(
        VpnGroupNames.groups().map { PickerEntry(it.id, it.name) }.let { items ->
            PickerState(items, items.firstOrNull { it.id == settings.data.value?.groupId })
        },
    )

    init {
        viewModelScope.launch {
            state.drop(1).collect { picked ->
                val entry = picked.selected ?: return@collect
                settings.update { it.copy(groupId = entry.id, groupName = entry.label) }
            }
        }
    }
}
