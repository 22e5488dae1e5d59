/* Holds the Filled.CallSplit icon once it is built, and names the transport row's icon. */
package icons

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.ui.graphics.vector.ImageVector

object IconCache {
    var callSplit: ImageVector? = null

    fun transport(): ImageVector = Icons.Filled.Lock
}
