/*
 * Serves three roles chosen by `kind` over one captured `owner`. Kind 0 flips the split-tunnel
 * toggle in the view model's state flow, starts a background task and reloads. Kind 1 runs a
 * `ComposableAction`. Other kinds add the picker's items to a lazy list in reverse order.
 */
package app.wifi

import androidx.lifecycle.viewModelScope
import composables.ComposableLambda
import compose.StateValue
import functions.ComposableAction
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import lazy.LazyListContent
import lazy.LazyListInterval
import lists.ContentTypeLambda
import picker.PickerState
import rows.EntryRowLambda
import kotlin.jvm.functions.Function1

class ToggleStateLambda(
    val kind: Int,
    val owner: Any,
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? =
        when (kind) {
            0 -> {
                val enabled = p1 as Boolean
                val vm_1 = owner as SplitTunnelViewModel
                val s = vm_1.state as MutableStateFlow<Any?>
                // Flip the toggle, then launch the follow-up task and reload
                val statusChanged = !(s.value as SplitTunnelState).toggled
                // compareAndSet retries until no other writer slipped in. `copy` keeps every other
                // field of the state.
                do {
                    val current = s.value
                    val it = current as SplitTunnelState
                } while (!s.compareAndSet(
                        current,
                        it.copy(toggled = statusChanged),
                    )
                )
                // `launch` returns at once, so `reload` runs without waiting for `ToggleTask`.
                vm_1.viewModelScope.launch(block = ToggleTask(vm_1, statusChanged, null))
                vm_1.reload()
                Unit
            }

            1 -> {
                val value = p1 as Boolean
                (owner as ComposableAction).invoke()
                Unit
            }

            else -> {
                val scope = p1 as LazyListContent
                val state_visibleIndex = ((owner as StateValue).value as PickerState).items
                // `asReversed` is a reversed view, not a copy: items [a, b, c] appear as c, b, a.
                val entries = state_visibleIndex.asReversed()
                val count = entries.size
                val key_2 = ContentTypeLambda(5, entries)
                val contentType_2 = EntryRowLambda(2, entries)
                val itemContent_2 = ComposableLambda(true, -632812321, contentType_2)
                // No key lambda is given; only a content type and item content are set.
                val lazyColumn_2 =
                    LazyListInterval(
                        key = null,
                        contentType = key_2,
                        itemContent = itemContent_2,
                    )
                // The interval covers exactly `entries.size` items, so an empty picker adds an
                // empty interval.
                scope.intervals.add(count, lazyColumn_2)
                Unit
            }
        }
}
