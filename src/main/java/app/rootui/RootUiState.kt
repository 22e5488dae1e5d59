/*
 * Holds the root screen's settings-derived flags.
 */
package app.rootui

import app.settings.ThemeMode

data class RootUiState(
    val loading: Boolean,
    val showSetup: Boolean,
    val themeMode: ThemeMode,
    val blockScreenshots: Boolean,
    val hideInRecents: Boolean
)
