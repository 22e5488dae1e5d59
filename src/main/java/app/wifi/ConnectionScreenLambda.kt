/*
 * Runs one of four behaviours picked by `kind`, each reading `first` and `second` as different
 * types. Kind 0 fills a lazy list for the split-tunnel screen from a `SplitTunnelViewModel` and a
 * state holder. Kind 1 writes accessibility semantics. Kind 2 handles the result of a location
 * permission request. Every other kind attaches a lifecycle observer and returns a disposer. The
 * caller must pair each `kind` with matching `first` and `second` values, or the casts throw
 * `ClassCastException`.
 */
package app.wifi

import android.os.Build
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import apps.AppRowContentLambda
import composables.ComposableLambda
import compose.MutableStateValue
import compose.StateValue
import indexing.IndexedKeyLambda
import keys.AppKeyLambda
import lazy.LazyListContent
import lazy.LazyListInterval
import lists.ContentTypeLambda
import monitor.StartListener
import network.LifecycleObserverDisposer
import network.LocationGrantedTask
import network.WifiNetworksViewModel
import observers.LifecycleObserverLambda
import permissions.PermissionLauncher
import semantics.SemanticsKeys
import semantics.SemanticsReceiver
import semantics.SemanticsSetters
import vpn.SplitTunnelMode
import kotlin.jvm.functions.Function1

/**
 * `first` and `second` have no fixed type; each branch casts them, so one instance serves only the
 * `kind` it was built for.
 */
class ConnectionScreenLambda(
    val kind: Int,
    val first: Any,
    val second: Any,
) : Function1<Any?, Any?> {
    /**
     * Kinds 0 to 2 return Unit; any other kind returns a `LifecycleObserverDisposer`.
     */
    override fun invoke(p1: Any?): Any? =
        when (kind) {
            0 -> {
                val scope = p1 as LazyListContent
                val visibleICs = second as StateValue
                // The variant-0 section item is added in every mode, before any mode check.
                val state_visibleNames =
                    SplitTunnelSectionLambda(first as SplitTunnelViewModel, visibleICs as MutableStateValue, 0)
                LazyListContent.item(scope, ComposableLambda(true, -1292096770, state_visibleNames))
                // The state is read again at each check, so each check sees the current value, not
                // one snapshot.
                val state_value_mode_2 = visibleICs.value as SplitTunnelState
                val mode_2 = SplitTunnelMode.ALL_THROUGH_VPN
                // The per-app sections are only shown when not everything goes through the VPN
                if (state_value_mode_2.mode != mode_2) {
                    val state_visibleNames_2 =
                        SplitTunnelSectionLambda(first as SplitTunnelViewModel, visibleICs as MutableStateValue, 1)
                    LazyListContent.item(scope, ComposableLambda(true, 1410507289, state_visibleNames_2))
                    val state_value_appsIndexed_2 = visibleICs.value as SplitTunnelState
                    // While loading, a single placeholder item stands in for the whole app list
                    // and footer.
                    if (state_value_appsIndexed_2.loading) {
                        LazyListContent.item(scope, SplitTunnelItems.loading)
                    } else {
                        val state_value_appsIndexed = visibleICs.value as SplitTunnelState
                        val appsIndexed = state_value_appsIndexed.visibleApps()
                        // Keys and content types are both computed from the same `appsIndexed`
                        // list that sets the interval size, so they stay aligned by index.
                        val key_uid = IndexedKeyLambda(1, AppKeyLambda(6), appsIndexed)
                        val key_uid_2 = ContentTypeLambda(4, appsIndexed)
                        val state_visibleNames_3 =
                            AppRowContentLambda(
                                appsIndexed,
                                first as SplitTunnelViewModel,
                                visibleICs as MutableStateValue,
                                1,
                            )
                        val itemContent = ComposableLambda(true, -632812321, state_visibleNames_3)
                        val itemsIndexed =
                            LazyListInterval(
                                key = key_uid,
                                contentType = key_uid_2,
                                itemContent = itemContent,
                            )
                        // Registers one interval spanning `appsIndexed.size` rows. With 3 visible
                        // apps the list has 1 + 1 + 3 + 1 = 6 items. With none, the interval is
                        // empty but the footer is still added.
                        scope.intervals.add(appsIndexed.size, itemsIndexed)
                        LazyListContent.item(scope, SplitTunnelItems.footer)
                    }
                } else {
                    // In `ALL_THROUGH_VPN` mode the list holds only two items: the first section
                    // and this one.
                    LazyListContent.item(scope, SplitTunnelItems.allThroughVpn)
                }
                Unit
            }

            1 -> {
                val scope_2 = p1 as SemanticsReceiver
                SemanticsSetters.setRole(scope_2, 0)
                // `first` and `second` must both be Strings: one becomes the description, the
                // other the state value.
                SemanticsSetters.setDescription(scope_2, first as String)
                val command = SemanticsKeys.stateKey
                command.setValue(scope_2, second as String)
                Unit
            }

            2 -> {
                val granted = p1 as Boolean
                // A denied result does nothing.
                if (granted as Boolean) {
                    val lifecycleScope3 = first as WifiNetworksViewModel
                    // The granted task is launched before the background-location check, whatever
                    // that check decides.
                    lifecycleScope3.launchTask(LocationGrantedTask(lifecycleScope3, true, null))
                    val SDK_INT = Build.VERSION.SDK_INT
                    // `ACCESS_BACKGROUND_LOCATION` is a separate runtime permission from API level
                    // 29, so older devices skip the second request.
                    if (SDK_INT >= 29 && !lifecycleScope3.hasBackgroundLocation()) {
                        (second as PermissionLauncher).launch("android.permission.ACCESS_BACKGROUND_LOCATION")
                    }
                }
                Unit
            }

            else -> {
                val node = second as StartListener
                val onDestroy = LifecycleObserverLambda(3, node)
                val lifecycleScope2 = first as LifecycleOwner
                // The observer is registered before the state check below.
                lifecycleScope2.lifecycle.addObserver(onDestroy)
                // If the owner is already STARTED or RESUMED, `node.onStart` is called directly
                // here.
                if (lifecycleScope2.lifecycle.currentState.compareTo(Lifecycle.State.STARTED) >= 0) {
                    node.onStart()
                }
                // The returned disposer keeps the owner and observer together so the caller can
                // detach the observer later.
                LifecycleObserverDisposer(lifecycleScope2, onDestroy, 1)
            }
        }
}
