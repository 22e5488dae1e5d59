/* One option of a gateway's select field: the value sent, the label shown, and whether the page selects it. */
package settings

data class Choice(val value: String, val label: String, val selected: Boolean)
