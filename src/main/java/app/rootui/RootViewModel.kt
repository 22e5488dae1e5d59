/*
 * Turns the settings data flow into root UI state and starts the manager when the view model is
 * created. Until the first settings value arrives, the state reports loading, shows setup and uses
 * default flags. After that, null settings also mean setup is shown with default values.
 */
package app.rootui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

import app.manager.Manager
import app.settings.SettingsRepository
import app.settings.ThemeMode

class RootViewModel(
    settings: SettingsRepository,
    val manager: Manager
) : ViewModel() {

    init {
        // Launched in viewModelScope, so the start runs asynchronously and is cancelled when the
        // view model is cleared.
        viewModelScope.launch {
            manager.start()
        }
    }

    /**
     * Eagerly starts collecting at once, even with no subscribers. For example, a null settings
     * value maps to loading false, showSetup true, ThemeMode.SYSTEM, and both privacy flags true.
     */
    val state: StateFlow<RootUiState> = settings.data
        .map { settings ->
            RootUiState(
                loading = false,
                showSetup = settings == null,
                themeMode = settings?.themeMode ?: ThemeMode.SYSTEM,
                blockScreenshots = settings?.blockScreenshots ?: true,
                hideInRecents = settings?.hideInRecents ?: true
            )
        }
        .stateIn(
            viewModelScope, SharingStarted.Eagerly,
            RootUiState(
                loading = true,
                showSetup = true,
                themeMode = ThemeMode.SYSTEM,
                blockScreenshots = true,
                hideInRecents = true
            )
        )
}
