/*
 * Composes the error card body from a captured Error state. It shows the user message in the
 * headline style and error colour, a small gap, and the error code in caption style and muted
 * colour. A medium gap follows, then a row of two buttons wired to messageAction and codeAction.
 * When the change bits allow skipping and the composer can skip, nothing is emitted and the group
 * is skipped instead.
 */
package app.vpn.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Applier
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import helpers.ComposeHelpers

import lambdas.ComposableAction
import lambdas.ComposableLambda

import material.Texts
import material.Typographies
import material.Typography

import runtime.ComposeRuntime
import runtime.Composer

import layout.RowPolicies
import layout.RowScopeImpl
import layout.Spacers

import nodes.NodeSetters

import theme.VpnDimens
import theme.VpnThemeColors

import ui.ModifierSupport

import util.UiUtils

import widgets.Widgets

import ru.profitsi.vpn.R
import ru.profitsi.vpn.vpn.api.VpnConnectionState

class ErrorCardContent(
    val error: VpnConnectionState.Error,
    val colors: VpnThemeColors,
    val messageAction: ComposableAction,
    val codeAction: ComposableAction,
) : ComposableLambda {
    override fun invoke(
        scope: Any,
        composerValue: Any,
        changed: Any,
    ) {
        val composer = composerValue as Composer
        val bits = (changed as Number).toInt()
        // This is the negated form of the usual skip check: the body runs unless bits masked with
        // 0x11 equal 16 and the composer can skip. For example, bits 17 always compose.
        if (!(bits and 0x11 == 16 && composer.isSkipping())) {
            val typography = Typographies.LOCAL
            // Styles come from the typography local in scope, not from fixed values.
            val headlineStyle = (composer.consume(typography) as Typography).headlineStyle
            Texts.text(
                error.userMessage,
                null,
                colors.error,
                0L,
                null,
                FontWeight.SemiBold,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                headlineStyle,
                composer,
                196608,
                0,
                65498,
            )
            val modifier = Modifier
            Spacers.spacer(composer, modifier.height(VpnDimens.spacingSmall))
            val captionStyle = (composer.consume(typography) as Typography).captionStyle
            Texts.text(
                error.code,
                null,
                colors.muted,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                captionStyle,
                composer,
                0,
                0,
                65530,
            )
            // The same medium gap is used for the spacer above the row and between the two
            // buttons.
            val gap = VpnDimens.spacingMedium
            Spacers.spacer(composer, modifier.height(gap))
            // Buttons are spaced by gap and aligned to the top of the row.
            val rowPolicy = RowPolicies.create(Arrangement.spacedBy(gap), Alignment.Top, composer, 0)
            val keyHash = composer.compoundKeyHash
            val locals = composer.currentLocals()
            val materialized = ModifierSupport.materialize(composer, modifier)
            if (composer.applier !is Applier<*>) {
                ComposeRuntime.throwInvalidApplier()
            }
            // The node is created on first composition and reused on recomposition. The setters
            // below push the policy, locals, key hash and modifier into it.
            composer.startNode()
            if (composer.inserting) {
                composer.createNode(NodeSetters.CONSTRUCTOR)
            } else {
                composer.useNode()
            }
            ComposeRuntime.updateNode(NodeSetters.SET_MEASURE_POLICY, composer, rowPolicy)
            ComposeRuntime.updateNode(NodeSetters.SET_LOCALS, composer, locals)
            // The key hash is written only when inserting or when it has changed.
            if (composer.inserting || composer.rememberedValue() != keyHash) {
                ComposeHelpers.updateCompoundKey(keyHash, composer, keyHash, NodeSetters.SET_KEY_HASH)
            }
            ComposeRuntime.updateNode(NodeSetters.SET_MODIFIER, composer, materialized)
            val rowScope = RowScopeImpl.INSTANCE
            // Both buttons get the same fillWeight modifier from the row scope, so they share the
            // row's width alike.
            Widgets.button(
                UiUtils.string(R.string.vpn_error_credentials_button, composer),
                messageAction,
                rowScope.fillWeight(modifier, true),
                null,
                null,
                0.0f,
                composer,
                0,
                56,
            )
            // The second button also receives the secondary text colour.
            Widgets.button(
                UiUtils.string(R.string.vpn_error_diagnostics_button, composer),
                codeAction,
                rowScope.fillWeight(modifier, true),
                null,
                colors.textSecondary,
                0.0f,
                composer,
                0,
                40,
            )
            // Closes the row node opened by startNode.
            composer.end(true)
        } else {
            // When skipped, the existing content of the group stays as it was.
            composer.skipToGroupEnd()
        }
    }
}
