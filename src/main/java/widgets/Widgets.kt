/*
 * The connection card's rows in their compiled form: an icon, a label and a value, clickable when an
 * action is given; dividers between rows and the card's text buttons.
 */
package widgets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import lambdas.ComposableAction
import runtime.Composer
import theme.LocalVpnColors
import theme.VpnDimens

/**
 * Several parameters, such as changed, defaults, shape and elevation, are kept for the call shape
 * but never read, which is what the suppression covers.
 */
@Suppress("UNUSED_PARAMETER")
object Widgets {
    /**
     * Every row that asks for an icon here gets the same filled place icon.
     */
    fun rowIcon(): ImageVector = Icons.Filled.Place

    /**
     * Composes a library divider at the composer's current position.
     */
    fun divider(changed: Int, composer: Composer) = composer.emit { HorizontalDivider() }

    /**
     * A null modifier falls back to Modifier, and a null valueColor falls back to the theme's text
     * colour.
     */
    fun infoRow(
        icon: ImageVector, label: String, value: String, modifier: Modifier?, valueColor: Color?,
        onClick: ComposableAction?, composer: Composer, changed: Int, defaults: Int,
    ) = composer.emit {
        val colors = LocalVpnColors.current
        // fillMaxWidth comes before clickable and padding, so the tap area spans the full width
        // and takes in the vertical padding.
        val base = (modifier ?: Modifier).fillMaxWidth()
        Row(
            (if (onClick != null) base.clickable { onClick() } else base).padding(vertical = VpnDimens.spacingMedium),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(VpnDimens.spacingMedium),
        ) {
            // The icon has no content description because the label text beside it carries the
            // meaning.
            Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = colors.textSecondary)
            Column {
                Text(label, color = colors.textTertiary, style = MaterialTheme.typography.bodySmall)
                Text(value, color = valueColor ?: colors.text, style = MaterialTheme.typography.bodyLarge)
            }
        }
    }

    /**
     * shape and elevation are not read, so the button keeps OutlinedButton's defaults, and a null
     * textColor falls back to the theme accent.
     */
    fun button(
        text: String, onClick: ComposableAction, modifier: Modifier, shape: Shape?, textColor: Color?,
        elevation: Float, composer: Composer, changed: Int, defaults: Int,
    ) = composer.emit {
        // The outer lambda calls onClick so the button gets a plain function type.
        OutlinedButton(onClick = { onClick() }, modifier = modifier) {
            Text(text, color = textColor ?: LocalVpnColors.current.accent)
        }
    }
}
