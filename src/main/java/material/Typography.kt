/* The text styles that the hand-written cards read, taken from the Material 3 typography in scope. */
package material

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle

class Typography(val material: androidx.compose.material3.Typography) {
    val titleStyle: TextStyle get() = material.titleMedium
    val headlineStyle: TextStyle get() = material.titleLarge
    val captionStyle: TextStyle get() = material.bodySmall
}

object Typographies {
    val LOCAL = staticCompositionLocalOf { Typography(androidx.compose.material3.Typography()) }
}
