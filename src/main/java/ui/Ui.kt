/* Thin names for Compose UI's alignments, modifiers and modifier materialization. */
package ui

import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materialize
import runtime.Composer

object Alignments {
    val VERTICAL_CENTER = Alignment.CenterVertically
    val VERTICAL_TOP = Alignment.Top
}

object Modifiers {
    val EMPTY: Modifier = Modifier
}

object ModifierSupport {
    fun materialize(composer: Composer, modifier: Modifier): Modifier = composer.real.materialize(modifier)
}
