/*
 * Thin names for a lazy list's content: LazyListContent wraps the LazyListScope that LazyColumn gives,
 * its intervals add runs of items, and item adds one item. The item content is a composable lambda
 * (LazyItemScope, index) for intervals and (LazyItemScope) for single items.
 */
package lazy

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable

class LazyListInterval(val key: ((Int) -> Any)?, val contentType: (Int) -> Any?, val itemContent: Any)

class LazyListContent(val scope: LazyListScope) {
    val intervals = Intervals()

    inner class Intervals {
        fun add(count: Int, interval: LazyListInterval) =
            scope.items(count, interval.key, interval.contentType, functionOf<@Composable LazyItemScope.(Int) -> Unit>(interval.itemContent))
    }

    companion object {
        fun item(scope: LazyListContent, content: Any) = scope.scope.item(content = functionOf<@Composable LazyItemScope.() -> Unit>(content))
    }
}

/* An erased cast: a composable lambda instance answers every arity, which an explicit function-type cast would refuse. */
@Suppress("UNCHECKED_CAST")
private fun <T> functionOf(value: Any): T = value as T
