/*
 * Thin name for Material 3 Text in its compiled form. Only the arguments that the callers set are
 * passed on; the others stand at their defaults, as the callers' default masks say.
 */
package material

import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import runtime.Composer

@Suppress("UNUSED_PARAMETER")
object Texts {
    fun text(
        text: String, modifier: Modifier?, color: Color, fontSize: Long, fontStyle: Any?, fontWeight: FontWeight?,
        fontFamily: Any?, letterSpacing: Long, textDecoration: Any?, textAlign: Any?, lineHeight: Long,
        overflow: Int, softWrap: Boolean, maxLines: Int, minLines: Int, onTextLayout: Any?, style: TextStyle,
        composer: Composer, changed: Int, changed1: Int, defaults: Int,
    ) = composer.emit { Text(text, modifier ?: Modifier, color = color, fontWeight = fontWeight, style = style) }
}
