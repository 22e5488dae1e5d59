/* Thin names for setting accessibility semantics: the receiver, its role, description and state description. */
package semantics

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.stateDescription

/**
 * A short alias so the setters below can name the receiver type briefly.
 */
typealias SemanticsReceiver = SemanticsPropertyReceiver

object SemanticsSetters {
    /**
     * setRole takes an index into this list, for example 0 for Button, 3 for RadioButton and 5 for
     * Image; an index outside 0 to 5 throws.
     */
    private val roles = listOf(Role.Button, Role.Checkbox, Role.Switch, Role.RadioButton, Role.Tab, Role.Image)

    fun setRole(scope: SemanticsReceiver, role: Int) {
        scope.role = roles[role]
    }

    fun setDescription(scope: SemanticsReceiver, description: String) {
        scope.contentDescription = description
    }
}

object SemanticsKeys {
    /**
     * Exposes the nested object as a value so callers reach setValue through stateKey.
     */
    val stateKey = StateDescriptionKey

    object StateDescriptionKey {
        fun setValue(scope: SemanticsReceiver, value: String) {
            scope.stateDescription = value
        }
    }
}
