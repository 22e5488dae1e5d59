/*
 * A parameterless action whose behaviour is chosen by `kind`. Each kind casts `first` to a view
 * model or state and `second` to an argument or a callback. Most branches update a
 * `MutableStateFlow` with a compareAndSet retry loop, commit a controller or launch coroutine
 * tasks, then call the callback. The last two kinds only forward navigation when no operation is
 * busy.
 */
package app.wifi

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import lambdas.ComposableAction
import model.PickerEntry
import monitor.MonitorContent
import network.ApplyNetworksTask
import network.SsidUpdateTask
import network.WifiNetworksViewModel
import picker.PickerViewModel
import setup.SaveSetupTask
import setup.SetupViewModel
import status.StatusInfo

class WifiActionLambda(
    val kind: Int,
    val first: Any,
    val second: Any,
) : ComposableAction {
    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                val viewModel = first as SplitTunnelViewModel
                val onDone = second as ComposableAction
                val stateFlow = viewModel.state
                // Clears `connectPending` atomically before the commit and the callback, so
                // `onDone` sees the cleared flag.
                do {
                    val current = stateFlow.value
                } while (!stateFlow.compareAndSet(
                        current,
                        current.copy(connectPending = false),
                    )
                )
                viewModel.controller.commit()
                onDone.invoke()
                return Unit
            }

            1 -> {
                val viewModel = first as PickerViewModel
                val entry = second as PickerEntry
                val stateFlow = viewModel.state
                val current = stateFlow.value
                // A single read then a plain `value` write, without the compareAndSet retry used in
                // the other branches.
                stateFlow.value = current.copy(selected = entry)
                return Unit
            }

            2 -> {
                val viewModel = first as WifiNetworksViewModel
                val onDone = second as ComposableAction
                // Commit runs first. The apply task then starts asynchronously, and `onDone` runs
                // without waiting for it.
                viewModel.controller.commit()
                viewModel.viewModelScope.launch(block = ApplyNetworksTask(viewModel, null))
                onDone.invoke()
                return Unit
            }

            3 -> {
                val viewModel = first as WifiNetworksViewModel
                val name = second as String
                // `launchTask` runs the update; the action returns right away.
                viewModel.launchTask(SsidUpdateTask(viewModel, name, null))
                return Unit
            }

            4 -> {
                val viewModel = first as SetupViewModel
                val onSaved = second as ComposableAction
                val stateFlow = viewModel.state
                val setup = stateFlow.value
                // These flags are true when a field is empty. The URL uses `isBlank`, so
                // whitespace-only counts as missing; the ISP uses length, so whitespace passes.
                val urlBlank = setup.url.isBlank()
                val ispEmpty = setup.isp.length == 0
                // Save only when both fields are filled in; otherwise flag the missing ones
                if (!urlBlank) {
                    if (!ispEmpty) {
                        // Both filled: mark the state as saving, then launch the save with the
                        // `setup` snapshot read before the loop.
                        do {
                            val current = stateFlow.value
                        } while (!stateFlow.compareAndSet(current, current.copy(saving = true)))
                        viewModel.viewModelScope.launch(block = SaveSetupTask(viewModel, setup, onSaved, null))
                    } else {
                        // URL filled, ISP empty: for example url "x", isp "" gives urlBlank =
                        // false and ispEmpty = true.
                        do {
                            val current = stateFlow.value
                        } while (!stateFlow.compareAndSet(
                                current,
                                current.copy(urlBlank = false, ispEmpty = true),
                            )
                        )
                    }
                } else {
                    // URL blank: set urlBlank, and also set ispEmpty from the ISP check, so both
                    // errors can show at once.
                    do {
                        val current = stateFlow.value
                    } while (!stateFlow.compareAndSet(
                            current,
                            current.copy(urlBlank = true, ispEmpty = ispEmpty),
                        )
                    )
                }
                return Unit
            }

            5 -> {
                val status = first as StatusInfo
                val onNavigate = second as ComposableAction
                // The navigation callback is dropped while busy; no retry is queued.
                if (!status.busy) {
                    onNavigate.invoke()
                }
                return Unit
            }

            else -> {
                // `first` must be a `MonitorContent`; any other `MonitorUiState` throws
                // `ClassCastException` here.
                val content = first as MonitorContent
                val onNavigate = second as ComposableAction
                if (!content.status.busy) {
                    onNavigate.invoke()
                }
                return Unit
            }
        }
    }
}
