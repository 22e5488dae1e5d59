/* Thin names for two composer patterns: writing a node's compound key hash and a grouped string read. */
package helpers

import runtime.Composer
import util.UiUtils

object ComposeHelpers {
    fun updateCompoundKey(hash: Int, composer: Composer, value: Int, setter: (Any?, Any?) -> Unit) {
        composer.real.updateRememberedValue(hash)
        composer.real.apply<Int, Any?>(value) { setter(this, it) }
    }

    @Suppress("UNUSED_PARAMETER")
    fun groupedString(composer: Composer, key: Int, id: Int, reader: Composer, unused: Boolean): String {
        composer.startGroup(key)
        val text = UiUtils.string(id, reader)
        composer.end(false)
        return text
    }
}
