/* The VPN screens' colours and dimensions, provided by the app theme. */
package theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The colours are named by role, and the light and dark sets below fill every one of them.
 */
data class VpnThemeColors(
    val accent: Color,
    val muted: Color,
    val text: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    val error: Color,
    val connected: Color,
    val inProgress: Color,
    val menuBackground: Color,
    val cardBackground: Color,
)

/**
 * Each value is a 0xAARRGGBB literal, and all of them use full alpha.
 */
val LightVpnColors = VpnThemeColors(
    accent = Color(0xFF1565C0), muted = Color(0xFF9E9E9E), text = Color(0xFF1B1B1F),
    textSecondary = Color(0xFF44474F), textTertiary = Color(0xFF74777F), error = Color(0xFFC62828),
    connected = Color(0xFF2E7D32), inProgress = Color(0xFFEF6C00), menuBackground = Color(0xFFFFFFFF),
    cardBackground = Color(0xFFF1F3F9),
)

val DarkVpnColors = VpnThemeColors(
    accent = Color(0xFF90CAF9), muted = Color(0xFF757575), text = Color(0xFFE3E2E6),
    textSecondary = Color(0xFFC4C6D0), textTertiary = Color(0xFF8E9099), error = Color(0xFFEF9A9A),
    connected = Color(0xFFA5D6A7), inProgress = Color(0xFFFFCC80), menuBackground = Color(0xFF2B2D31),
    cardBackground = Color(0xFF23252B),
)

/**
 * Content with no provider gets the light colours; being static, a changed value recomposes
 * everything under the provider instead of only the places that read it.
 */
val LocalVpnColors = staticCompositionLocalOf { LightVpnColors }

/**
 * Fixed dp values shared by the VPN screens; spacing grows 4, 12, 24, 40.
 */
object VpnDimens {
    val spacingSmall = 4.dp
    val spacingMedium = 12.dp
    val spacingLarge = 24.dp
    val spacingExtraLarge = 40.dp
    val cardPadding = 16.dp
    val buttonHeight = 52.dp
}
