/*
 * The app theme: Material 3 colours for the chosen theme mode, the app and VPN colour sets, and the
 * typography that the hand-written cards read.
 */
package app.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import android.content.res.Configuration
import app.settings.ThemeMode
import material.Typographies
import material.Typography
import theme.DarkVpnColors
import theme.LightVpnColors
import theme.LocalVpnColors

/**
 * Resolves the theme mode to light or dark, using the system night flag for SYSTEM, and provides
 * the matching Material colour scheme together with the app's and the VPN's colour sets through
 * composition locals. The typography local wraps MaterialTheme's typography and so is provided
 * inside the MaterialTheme block. AppBackground paints the app set's background colour behind its
 * content.
 */
data class AppColors(
    val accent: Color,
    val accentContainer: Color,
    val textSecondary: Color,
    val background: Color,
)

private val LightAppColors = AppColors(Color(0xFF1565C0), Color(0xFFD6E3FF), Color(0xFF44474F), Color(0xFFFAFAFC))
private val DarkAppColors = AppColors(Color(0xFF90CAF9), Color(0xFF1F3A5F), Color(0xFFC4C6D0), Color(0xFF121316))

/**
 * Outside AppTheme the light set is the fallback; with a static local, a change of provided value
 * recomposes the whole subtree, which here happens only when the theme switches.
 */
val LocalAppColors = staticCompositionLocalOf { LightAppColors }

@Composable
fun AppTheme(themeMode: ThemeMode, content: @Composable () -> Unit) {
    val dark = when (themeMode) {
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
        // Masks the night bits of uiMode, so a dark system setting gives UI_MODE_NIGHT_YES and
        // selects the dark sets.
        ThemeMode.SYSTEM ->
            LocalConfiguration.current.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    }
    MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme()) {
        CompositionLocalProvider(
            LocalAppColors provides if (dark) DarkAppColors else LightAppColors,
            LocalVpnColors provides if (dark) DarkVpnColors else LightVpnColors,
            Typographies.LOCAL provides Typography(MaterialTheme.typography),
        ) { content() }
    }
}

/** Fills the screen with the app background behind its content. */
@Composable
fun AppBackground(modifier: Modifier?, content: @Composable () -> Unit) {
    Box((modifier ?: Modifier).fillMaxSize().background(LocalAppColors.current.background)) { content() }
}
