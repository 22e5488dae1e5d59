/* Holds the Filled.Groups icon once it is built. */
package filled

import androidx.compose.ui.graphics.vector.ImageVector

object FilledIconCache {
    var groups: ImageVector? = null
}
