/* Thin name for the vector graphics PathBuilder; the argument is the unused default mask. */
package runtime

@Suppress("UNUSED_PARAMETER")
fun PathBuilder(defaults: Int) = androidx.compose.ui.graphics.vector.PathBuilder()
