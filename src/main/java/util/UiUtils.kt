/* Reads Android string resources for the hand-written composables, through the composition's context. */
package util

import androidx.compose.ui.platform.LocalContext
import runtime.Composer

object UiUtils {
    fun string(id: Int, composer: Composer): String = composer.consume(LocalContext).getString(id)
}
