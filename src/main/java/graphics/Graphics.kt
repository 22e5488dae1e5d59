/* Thin name for a colour argument in its boxed, compiled form. */
package graphics

import androidx.compose.ui.graphics.Color

class ColorValue(val value: Color)
