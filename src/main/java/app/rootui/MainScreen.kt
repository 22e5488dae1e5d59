/*
 * Builds the app's top-level screen. While the VPN connection waits for a group choice, it shows a
 * group picker. It ties an update view model to lifecycle resumes and to install intents. It then
 * shows either the setup flow or the main navigation host. On compact widths the host sits above a
 * bottom bar; on other widths a navigation rail sits beside it. Both use navItems and one shared
 * navigate lambda, and a tab counts as selected when the current back-stack route equals its name.
 */
package app.rootui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.windowsizeclass.WindowSizeClass
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

import app.setup.BlockSheetContent
import app.setup.SetupScreen
import app.theme.AppBackground
import app.theme.LocalAppColors
import app.update.UpdateDialog
import app.update.UpdateViewModel
import app.vpn.ui.GroupSelectionDialog
import app.vpn.ui.VpnViewModel

import ru.profitsi.vpn.vpn.api.VpnConnectionState

/**
 * The order here is the tab order in both the bottom bar and the rail; each item's name serves as
 * its route and as its visible label.
 */
val navItems = listOf(
    MainDestination.Home,
    MainDestination.Servers,
    MainDestination.Settings,
    MainDestination.About,
)

/**
 * root.showSetup picks setup versus main content, and onRequestConnect goes to both SetupScreen
 * and MainNavHost.
 */
@Composable
fun MainScreen(
    root: RootUiState,
    windowSizeClass: WindowSizeClass,
    onRequestConnect: () -> Unit,
) {
    val groupViewModel: VpnViewModel = viewModel()
    val connectionUiState by groupViewModel.uiState.collectAsState()

    // The safe cast gives null for every other connection state, so the dialog is composed only
    // while the state is WaitingForGroupSelection and leaves once the state changes.
    val groupSelection = connectionUiState.connectionState as? VpnConnectionState.WaitingForGroupSelection
    groupSelection?.let { selection ->
        GroupSelectionDialog(
            groups = selection.groups,
            defaultGroupId = selection.defaultGroupId,
            selectGroup = groupViewModel::selectGroup,
            cancelGroupSelection = groupViewModel::cancelGroupSelection,
        )
    }

    val updateViewModel: UpdateViewModel = viewModel()
    val updateState = updateViewModel.state.collectAsState()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets a fresh observer; onDispose removes it so
    // the observer does not outlive this composition, and refresh runs on every ON_RESUME.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                updateViewModel.refresh()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Runs again, cancelling the previous run, whenever the update state value changes; context is
    // passed along with the new value.
    LaunchedEffect(updateState.value) {
        updateViewModel.handleState(context, updateState.value)
    }

    val pendingIntent = updateViewModel.installIntent.collectAsState()
    // A null value does nothing; a non-null intent is started first and only then reported as
    // handled.
    LaunchedEffect(pendingIntent.value) {
        pendingIntent.value?.let { intent ->
            context.startActivity(intent)
            updateViewModel.onInstallIntentHandled()
        }
    }

    UpdateDialog(updateState.value, updateViewModel::download, updateViewModel::dismiss, updateViewModel::install)

    // Kept with remember so the flag survives recomposition; both dismissing the dialog and
    // closing the sheet set it back to false.
    val blockSheet = remember { mutableStateOf(false) }
    if (blockSheet.value) {
        // usePlatformDefaultWidth = false lets the sheet content size itself instead of taking the
        // platform's default dialog width.
        Dialog(
            onDismissRequest = { blockSheet.value = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            BlockSheetContent(onClose = { blockSheet.value = false })
        }
    }
    if (root.showSetup) {
        // The second argument opens the block sheet by setting the flag, and the third is passed
        // as null.
        SetupScreen(onRequestConnect, { blockSheet.value = true }, null)
    } else {
        // The nav controller exists only in the non-setup branch, so it is created when this
        // branch first composes.
        val navController = rememberNavController()
        // Only the width class counts: Compact gets the bottom bar, while Medium and Expanded both
        // get the rail.
        val compact = windowSizeClass.widthSizeClass == WindowWidthSizeClass.Compact
        val currentDestination = navController.currentBackStackEntryAsState().value?.destination
        // popUpTo the start tab saves and drops the tabs above it, so switching tabs does not grow
        // the back stack; launchSingleTop keeps a reselected tab from stacking a second copy of
        // itself, and restoreState brings back any saved state for that destination.
        val navigate: (MainDestination) -> Unit = { destination ->
            navController.navigate(destination.name) {
                popUpTo(MainDestination.Home.name) { saveState = true }
                launchSingleTop = true
                restoreState = true
            }
        }
        // One content lambda serves both layouts, so the nav host is set up the same way whichever
        // branch composes.
        val content: @Composable () -> Unit = {
            MainNavHost(navController, windowSizeClass, onRequestConnect, navigate, updateViewModel)
        }
        val themeColors = LocalAppColors.current
        val navBarColors = NavigationBarItemDefaults.colors(
            selectedIconColor = themeColors.accent,
            selectedTextColor = themeColors.accent,
            indicatorColor = themeColors.accentContainer,
            unselectedIconColor = themeColors.textSecondary,
            unselectedTextColor = themeColors.textSecondary,
        )
        // Unlike the bottom bar colors, the rail colors also set disabled colors, at 38% alpha of
        // the secondary text color.
        val railColors = NavigationRailItemDefaults.colors(
            selectedIconColor = themeColors.accent,
            selectedTextColor = themeColors.accent,
            indicatorColor = themeColors.accentContainer,
            unselectedIconColor = themeColors.textSecondary,
            unselectedTextColor = themeColors.textSecondary,
            disabledIconColor = themeColors.textSecondary.copy(alpha = 0.38f),
            disabledTextColor = themeColors.textSecondary.copy(alpha = 0.38f),
        )
        AppBackground(null) {
            // Bottom bar on compact widths, navigation rail otherwise
            if (compact) {
                Column(Modifier.fillMaxSize()) {
                    // weight(1f) gives the content whatever height remains once the bar is
                    // measured.
                    Box(Modifier.weight(1f)) { content() }
                    NavigationBar(containerColor = themeColors.background) {
                        // If there is no back-stack entry yet, currentDestination is null and no
                        // item shows as selected.
                        navItems.forEach { item ->
                            NavigationBarItem(
                                selected = currentDestination?.route == item.name,
                                onClick = { navigate(item) },
                                icon = { Icon(item.icon, contentDescription = null) },
                                label = { Text(item.name) },
                                colors = navBarColors,
                            )
                        }
                    }
                }
            } else {
                Row(Modifier.fillMaxSize()) {
                    NavigationRail(containerColor = themeColors.background) {
                        navItems.forEach { item ->
                            NavigationRailItem(
                                selected = currentDestination?.route == item.name,
                                onClick = { navigate(item) },
                                icon = { Icon(item.icon, contentDescription = null) },
                                label = { Text(item.name) },
                                colors = railColors,
                            )
                        }
                    }
                    // Here weight(1f) gives the content the width left beside the rail.
                    Box(Modifier.weight(1f)) { content() }
                }
            }
        }
    }
}
