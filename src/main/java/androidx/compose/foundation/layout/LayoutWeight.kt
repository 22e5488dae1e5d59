/* Thin name for the row scope's weight element, as the compiled card code constructs it. */
package androidx.compose.foundation.layout

import androidx.compose.ui.Modifier
import layout.RowWeights

fun LayoutWeightElement(weight: Float, fill: Boolean): Modifier = RowWeights.element(weight, fill)
