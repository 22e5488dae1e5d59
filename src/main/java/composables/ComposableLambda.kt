/* Thin name for the runtime's composable lambda instance around a compiled lambda block. */
package composables

import androidx.compose.runtime.internal.composableLambdaInstance

fun ComposableLambda(tracked: Boolean, key: Int, block: Any) = composableLambdaInstance(key, tracked, block)
