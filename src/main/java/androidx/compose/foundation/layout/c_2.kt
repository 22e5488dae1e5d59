/* Thin names for foundation layout's size modifiers in their compiled form. */
package androidx.compose.foundation.layout

import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object c_2 {
    fun c(modifier: Modifier, fraction: Float) = modifier.fillMaxWidth(fraction)
    fun d(modifier: Modifier, height: Dp) = modifier.height(height)
    fun i(modifier: Modifier, size: Int) = modifier.size(size.dp)
    fun m(modifier: Modifier, width: Dp) = modifier.width(width)
}
