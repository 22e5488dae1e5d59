/*
 * A parameterless action whose behaviour is chosen by `kind`. Each kind casts `first` to a view
 * model or state and `second` to an argument or a callback. Most branches update a
 * `MutableStateFlow` with a compareAndSet retry loop, commit a controller or launch coroutine
 * tasks, then call the callback. The last two kinds only forward navigation when no operation is
 * busy.
 */
package app.wifi

import androidx.lifecycle.viewModelScope
import functions.ComposableAction
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import model.PickerEntry
import monitor.MonitorContent
import monitor.MonitorUiState
import network.ApplyNetworksTask
import network.SsidUpdateTask
import network.WifiNetworksViewModel
import picker.PickerState
import picker.PickerViewModel
import setup.SaveSetupTask
import setup.SetupState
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
                val vm_E = first as SplitTunnelViewModel
                val onDone_D = second as ComposableAction
                val stateFlow_B = vm_E.state as MutableStateFlow<Any?>
                // Clears `connectPending` atomically before the commit and the callback, so
                // `onDone` sees the cleared flag.
                do {
                    val current = stateFlow_B.value
                    val it_E = current as SplitTunnelState
                } while (!stateFlow_B.compareAndSet(
                        current,
                        it_E.copy(connectPending = false),
                    )
                )
                vm_E.controller.commit()
                onDone_D.invoke()
                return Unit
            }

            1 -> {
                val vm_D = first as PickerViewModel
                val result_B = second as PickerEntry
                val stateFlow_A = vm_D.state as MutableStateFlow<Any?>
                val current = stateFlow_A.value
                val it_D = current as PickerState
                // A single read then a plain `value` write, without the compareAndSet retry used in
                // the other branches.
                stateFlow_A.value = it_D.copy(selected = result_B)
                return Unit
            }

            2 -> {
                val vm_C = first as WifiNetworksViewModel
                val onDone_C = second as ComposableAction
                // Commit runs first. The apply task then starts asynchronously, and `onDone` runs
                // without waiting for it.
                vm_C.controller.commit()
                vm_C.viewModelScope.launch(block = ApplyNetworksTask(vm_C, null))
                onDone_C.invoke()
                return Unit
            }

            3 -> {
                val vm_B2 = first as WifiNetworksViewModel
                val name = second as String
                // `launchTask` runs the update; the action returns right away.
                vm_B2.launchTask(SsidUpdateTask(vm_B2, name, null))
                return Unit
            }

            4 -> {
                val vm_B = first as SetupViewModel
                val onSaved = second as ComposableAction
                val stateFlow_v = vm_B.state as MutableStateFlow<Any?>
                val cur_v = stateFlow_v.value as SetupState
                // Despite the names, these flags are true when a field is empty. The URL uses
                // `isBlank`, so whitespace-only counts as missing; the ISP uses length, so
                // whitespace passes.
                val urlValid_v = cur_v.url.isBlank()
                val ispValid_v = cur_v.isp.length == 0
                // Save only when both fields are filled in; otherwise flag the missing ones
                if (!urlValid_v) {
                    if (!ispValid_v) {
                        // Both filled: mark the state as saving, then launch the save with the
                        // `cur_v` snapshot read before the loop.
                        do {
                            val current = stateFlow_v.value
                            val it_v = current as SetupState
                        } while (!stateFlow_v.compareAndSet(current, it_v.copy(saving = true)))
                        vm_B.viewModelScope.launch(block = SaveSetupTask(vm_B, cur_v, onSaved, null))
                    } else {
                        // URL filled, ISP empty: for example url "x", isp "" gives urlBlank =
                        // false and ispEmpty = true.
                        do {
                            val current_v_2 = stateFlow_v.value
                            val it_v_2 = current_v_2 as SetupState
                        } while (!stateFlow_v.compareAndSet(
                                current_v_2,
                                it_v_2.copy(urlBlank = false, ispEmpty = true),
                            )
                        )
                    }
                } else {
                    // URL blank: set urlBlank, and also set ispEmpty from the ISP check, so both
                    // errors can show at once.
                    do {
                        val current_v_3 = stateFlow_v.value
                        val it_v_3 = current_v_3 as SetupState
                    } while (!stateFlow_v.compareAndSet(
                            current_v_3,
                            it_v_3.copy(urlBlank = true, ispEmpty = ispValid_v),
                        )
                    )
                }
                return Unit
            }

            5 -> {
                val this_actions_u = first as StatusInfo
                val onNavigate_u_Btn = second as ComposableAction
                // The navigation callback is dropped while busy; no retry is queued.
                if (!this_actions_u.busy) {
                    onNavigate_u_Btn.invoke()
                }
                return Unit
            }

            else -> {
                // `first` must be a `MonitorContent`; any other `MonitorUiState` throws
                // `ClassCastException` here.
                val this_actions = (first as MonitorUiState) as MonitorContent
                val onNavigate_Btn = second as ComposableAction
                if (!this_actions.status.busy) {
                    onNavigate_Btn.invoke()
                }
                return Unit
            }
        }
    }
}
