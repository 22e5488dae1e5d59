/*
 * Serves three roles chosen by `kind` over one captured `owner`. Kind 0 flips the split-tunnel
 * toggle in the view model's state flow, starts a background task and reloads. Kind 1 runs a
 * `ComposableAction`. Other kinds add the picker's items to a lazy list in reverse order.
 */
package app.wifi

import androidx.lifecycle.viewModelScope
import composables.ComposableLambda
import compose.StateValue
import kotlinx.coroutines.launch
import lambdas.ComposableAction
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
                val viewModel = owner as SplitTunnelViewModel
                val stateFlow = viewModel.state
                // Flip the toggle, then launch the follow-up task and reload
                val toggled = !stateFlow.value.toggled
                // compareAndSet retries until no other writer slipped in. `copy` keeps every other
                // field of the state.
                do {
                    val current = stateFlow.value
                } while (!stateFlow.compareAndSet(
                        current,
                        current.copy(toggled = toggled),
                    )
                )
                // `launch` returns at once, so `reload` runs without waiting for `ToggleTask`.
                viewModel.viewModelScope.launch(block = ToggleTask(viewModel, toggled, null))
                viewModel.reload()
                Unit
            }

            1 -> {
                val value = p1 as Boolean
                (owner as ComposableAction).invoke()
                Unit
            }

            else -> {
                val scope = p1 as LazyListContent
                val items = ((owner as StateValue).value as PickerState).items
                // `asReversed` is a reversed view, not a copy: items [a, b, c] appear as c, b, a.
                val entries = items.asReversed()
                val count = entries.size
                val contentType = ContentTypeLambda(5, entries)
                val entryRow = EntryRowLambda(2, entries)
                val itemContent = ComposableLambda(true, -632812321, entryRow)
                // No key lambda is given; only a content type and item content are set.
                val interval =
                    LazyListInterval(
                        key = null,
                        contentType = contentType,
                        itemContent = itemContent,
                    )
                // The interval covers exactly `entries.size` items, so an empty picker adds an
                // empty interval.
                scope.intervals.add(count, interval)
                Unit
            }
        }
}
