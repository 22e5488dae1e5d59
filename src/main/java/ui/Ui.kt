/* Thin name for Compose UI's modifier materialization. */
package ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.materialize
import runtime.Composer

object ModifierSupport {
    fun materialize(composer: Composer, modifier: Modifier): Modifier = composer.real.materialize(modifier)
}
