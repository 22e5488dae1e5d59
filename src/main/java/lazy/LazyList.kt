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
        @Suppress("UNCHECKED_CAST")
        fun add(count: Int, interval: LazyListInterval) =
            scope.items(count, interval.key, interval.contentType, interval.itemContent as @Composable LazyItemScope.(Int) -> Unit)
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        fun item(scope: LazyListContent, content: Any) = scope.scope.item(content = content as @Composable LazyItemScope.() -> Unit)
    }
}
