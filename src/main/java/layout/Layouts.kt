/* Thin names for foundation layout: boxes, spacers and the row scope. */
package layout

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import runtime.Composer

object Boxes {
    @Suppress("UNUSED_PARAMETER")
    fun box(modifier: Modifier, composer: Composer, changed: Int) = composer.emit { Box(modifier) }
}

object Spacers {
    fun spacer(composer: Composer, modifier: Modifier) = composer.emit { Spacer(modifier) }
}

object RowScopeImpl {
    val INSTANCE = this

    /** The row scope's weight(1f, fill). */
    fun fillWeight(modifier: Modifier, fill: Boolean): Modifier = modifier.then(RowWeights.element(1f, fill))
}
