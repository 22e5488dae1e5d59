/* One entry of the picker: the id that is saved and the label that is shown. */
package model

import listing.ListItem

data class PickerEntry(val id: String, val label: String) : ListItem {
    override fun key(): String = id
}
