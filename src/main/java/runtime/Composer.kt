/*
 * Thin name for the Compose runtime's Composer, as the hand-written composable lambdas call it: each
 * member forwards to the real androidx.compose.runtime.Composer.
 */
@file:OptIn(androidx.compose.runtime.InternalComposeApi::class)

package runtime

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocal
import androidx.compose.runtime.CompositionLocalMap

class Composer(val real: androidx.compose.runtime.Composer) {
    val compoundKeyHash: Int get() = real.compoundKeyHash
    val applier: Any get() = real.applier
    val inserting: Boolean get() = real.inserting

    fun isSkipping(): Boolean = real.skipping
    fun skipToGroupEnd() = real.skipToGroupEnd()
    fun currentLocals(): CompositionLocalMap = real.currentCompositionLocalMap
    fun startNode() = real.startNode()
    fun <T> createNode(factory: () -> T) = real.createNode(factory)
    fun useNode() = real.useNode()
    fun rememberedValue(): Any? = real.rememberedValue()
    fun <T> consume(key: CompositionLocal<T>): T = real.consume(key)
    fun startGroup(key: Int) = real.startReplaceGroup(key)

    /** Closes a node opened by startNode when isNode is true, else a group opened by startGroup. */
    fun end(isNode: Boolean) = if (isNode) real.endNode() else real.endReplaceGroup()

    /** Composes a library composable at the current position of this composer. */
    fun emit(content: @Composable () -> Unit) {
        @Suppress("UNCHECKED_CAST")
        (content as (androidx.compose.runtime.Composer, Int) -> Unit)(real, 1)
    }
}
