/* Thin names for colours, brushes and shapes of Compose graphics. */
package graphics

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.SolidColor

class ColorValue(val value: Color) {
    companion object {
        /** Icon paths are filled black and tinted where they are drawn. */
        val FILL = Color.Black
    }
}

fun SolidBrush(color: Color) = SolidColor(color)

object ShapeDefaults {
    val RECTANGLE = RectangleShape
}
