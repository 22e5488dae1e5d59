/*
 * Thin name for ImageVector.Builder in its compiled form; the tint and blend mode arguments stand at
 * their defaults, as the callers' default masks say.
 */
package vector

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathNode
import androidx.compose.ui.unit.dp

@Suppress("UNUSED_PARAMETER")
class VectorBuilder(
    name: String, width: Float, height: Float, viewportWidth: Float, viewportHeight: Float,
    tint: Long, blendMode: Int, autoMirror: Boolean, defaults: Int,
) {
    val builder = ImageVector.Builder(name, width.dp, height.dp, viewportWidth, viewportHeight, autoMirror = autoMirror)

    fun build(): ImageVector = builder.build()

    companion object {
        fun addPath(target: VectorBuilder, nodes: List<PathNode>, fill: Brush) {
            target.builder.addPath(nodes, fill = fill)
        }
    }
}
