/*
 * Runs one of four behaviours picked by `kind`, each reading `first` and `second` as different
 * types. Kind 0 fills a lazy list for the split-tunnel screen from a `SplitTunnelViewModel` and a
 * state holder. Kind 1 writes accessibility semantics. Kind 2 handles the result of a location
 * permission request. Every other kind attaches a lifecycle observer and returns a disposer. The
 * caller must pair each `kind` with matching `first` and `second` values, or the casts throw
 * `ClassCastException`.
 */
package app.wifi

import android.Manifest
import android.os.Build
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import apps.AppRowContentLambda
import composables.ComposableLambda
import compose.MutableStateValue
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
import settings.SplitTunnelMode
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
                val uiState = second as MutableStateValue
                // The variant-0 section item is added in every mode, before any mode check.
                val modeSection =
                    SplitTunnelSectionLambda(first as SplitTunnelViewModel, uiState, 0)
                LazyListContent.item(scope, ComposableLambda(true, -1292096770, modeSection))
                // The state is read again at each check, so each check sees the current value, not
                // one snapshot.
                val modeState = uiState.value as SplitTunnelState
                // The per-app sections are only shown when not everything goes through the VPN
                if (modeState.mode != SplitTunnelMode.ALL_THROUGH_VPN) {
                    val appsSection =
                        SplitTunnelSectionLambda(first as SplitTunnelViewModel, uiState, 1)
                    LazyListContent.item(scope, ComposableLambda(true, 1410507289, appsSection))
                    val loadingState = uiState.value as SplitTunnelState
                    // While loading, a single placeholder item stands in for the whole app list
                    // and footer.
                    if (loadingState.loading) {
                        LazyListContent.item(scope, SplitTunnelItems.loading)
                    } else {
                        val appsState = uiState.value as SplitTunnelState
                        val appsIndexed = appsState.visibleApps()
                        // Keys and content types are both computed from the same `appsIndexed`
                        // list that sets the interval size, so they stay aligned by index.
                        val key = IndexedKeyLambda(1, AppKeyLambda(6), appsIndexed)
                        val contentType = ContentTypeLambda(4, appsIndexed)
                        val appRow =
                            AppRowContentLambda(
                                appsIndexed,
                                first as SplitTunnelViewModel,
                                uiState,
                                1,
                            )
                        val itemContent = ComposableLambda(true, -632812321, appRow)
                        val interval =
                            LazyListInterval(
                                key = key,
                                contentType = contentType,
                                itemContent = itemContent,
                            )
                        // Registers one interval spanning `appsIndexed.size` rows. With 3 visible
                        // apps the list has 1 + 1 + 3 + 1 = 6 items. With none, the interval is
                        // empty but the footer is still added.
                        scope.intervals.add(appsIndexed.size, interval)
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
                val semantics = p1 as SemanticsReceiver
                SemanticsSetters.setRole(semantics, 0)
                // `first` and `second` must both be Strings: one becomes the description, the
                // other the state value.
                SemanticsSetters.setDescription(semantics, first as String)
                SemanticsKeys.stateKey.setValue(semantics, second as String)
                Unit
            }

            2 -> {
                val granted = p1 as Boolean
                // A denied result does nothing.
                if (granted) {
                    val viewModel = first as WifiNetworksViewModel
                    // The granted task is launched before the background-location check, whatever
                    // that check decides.
                    viewModel.launchTask(LocationGrantedTask(viewModel, true, null))
                    // `ACCESS_BACKGROUND_LOCATION` is a separate runtime permission from API level
                    // 29, so older devices skip the second request.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !viewModel.hasBackgroundLocation()) {
                        (second as PermissionLauncher).launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    }
                }
                Unit
            }

            else -> {
                val listener = second as StartListener
                val observer = LifecycleObserverLambda(3, listener)
                val owner = first as LifecycleOwner
                // The observer is registered before the state check below.
                owner.lifecycle.addObserver(observer)
                // If the owner is already STARTED or RESUMED, `listener.onStart` is called directly
                // here.
                if (owner.lifecycle.currentState.compareTo(Lifecycle.State.STARTED) >= 0) {
                    listener.onStart()
                }
                // The returned disposer keeps the owner and observer together so the caller can
                // detach the observer later.
                LifecycleObserverDisposer(owner, observer, 1)
            }
        }
}
