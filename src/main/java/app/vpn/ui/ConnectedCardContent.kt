/*
 * Composes the body of the connection card. It is a row holding a status dot, a title and, while
 * connected, the elapsed time. Divider-separated info rows follow for the group, the server
 * and the split-tunnel mode. Transport and assigned-address rows are added when connected with
 * extended info enabled. The two vector icons are built on first use and kept in static caches, so
 * later compositions reuse them. Every startGroup and startNode is closed by a matching end call,
 * including on the throwing branch, which keeps the composer's group structure balanced.
 */
package app.vpn.ui

import helpers.ComposeHelpers

import lambdas.ComposableAction
import lambdas.ComposableLambda

import material.Texts
import material.Typographies
import material.Typography

import runtime.ComposeRuntime
import runtime.Composer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Applier
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import filled.FilledIconCache

import icons.IconCache

import layout.Boxes
import layout.RowPolicies
import layout.Spacers

import nodes.NodeSetters

import settings.SplitTunnelMode

import theme.VpnDimens
import theme.VpnThemeColors

import ui.ModifierSupport

import util.UiUtils

import widgets.Widgets

import ru.profitsi.vpn.R
import ru.profitsi.vpn.vpn.api.VpnConnectionState
import ru.profitsi.vpn.vpn.api.VpnTransport

/**
 * Captures the row labels, click actions, split mode, connection state, counters and colours. A
 * null connected value selects the disconnected look and drops every connected-only element.
 */
class ConnectedCardContent(
    val groupText: String,
    val groupClick: ComposableAction,
    val serverText: String,
    val serverClick: ComposableAction,
    val splitMode: SplitTunnelMode,
    val splitModeClick: ComposableAction,
    val connected: VpnConnectionState.Connected?,
    val stats: ConnectionStats,
    val colors: VpnThemeColors,
) : ComposableLambda {
    /**
     * The scope is not read.
     */
    override fun invoke(
        scope: Any,
        composerValue: Any,
        changed: Any,
    ) {
        val composer = composerValue as Composer
        val bits = (changed as Number).toInt()
        // Bits masked with 0x11 equal 16 only when bit 0x10 is set and bit 0x01 is clear: 16 gives
        // 16, but 17 gives 17. Only in that case, and only if the composer allows skipping, is the
        // whole body skipped to the group end.
        if (bits and 0x11 == 16 && composer.isSkipping()) {
            composer.skipToGroupEnd()
        } else {
            val modifier = Modifier
            val fillMax = modifier.fillMaxWidth(1.0f)
            val card = fillMax.padding(VpnDimens.spacingLarge, VpnDimens.spacingMedium)
            // The row places its children from the start and centres them vertically.
            val rowPolicy = RowPolicies.create(Arrangement.Start, Alignment.CenterVertically, composer, 48)
            val keyHash = composer.compoundKeyHash
            val locals = composer.currentLocals()
            val materialized = ModifierSupport.materialize(composer, card)
            // The node calls below need the expected applier type, so any other applier fails here
            // before a node is started.
            if (composer.applier !is Applier<*>) {
                ComposeRuntime.throwInvalidApplier()
            }
            composer.startNode()
            // On first composition a new layout node is created; on recomposition the existing
            // node is reused.
            if (composer.inserting) {
                composer.createNode(NodeSetters.CONSTRUCTOR)
            } else {
                composer.useNode()
            }
            ComposeRuntime.updateNode(NodeSetters.SET_MEASURE_POLICY, composer, rowPolicy)
            ComposeRuntime.updateNode(NodeSetters.SET_LOCALS, composer, locals)
            // The key hash is written only when inserting or when the remembered value differs, so
            // an unchanged hash costs no node update.
            if (composer.inserting || composer.rememberedValue() != keyHash) {
                ComposeHelpers.updateCompoundKey(keyHash, composer, keyHash, NodeSetters.SET_KEY_HASH)
            }
            ComposeRuntime.updateNode(NodeSetters.SET_MODIFIER, composer, materialized)
            // Status dot: accent colour while connected, muted otherwise
            val dot = modifier.size(10.dp).clip(CircleShape)
            Boxes.box(
                dot.background(
                    if (connected != null) colors.accent else colors.muted,
                    RectangleShape,
                ),
                composer,
                0,
            )
            Spacers.spacer(composer, modifier.width(VpnDimens.spacingMedium))
            // The title resource is chosen by whether a connected state is present.
            val title = UiUtils.string(if (connected != null) R.string.vpn_card_title_connected else R.string.vpn_card_title_disconnected, composer)
            val typography = Typographies.LOCAL
            val titleStyle = (composer.consume(typography) as Typography).titleStyle
            // The title gets a LayoutWeightElement with fill true, so it takes the row's leftover
            // width and pushes the timer to the end.
            Texts.text(
                title,
                LayoutWeightElement(1.0f, true),
                colors.text,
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
                titleStyle,
                composer,
                196608,
                0,
                65496,
            )
            // The elapsed-time text lives in its own group, closed by end(false) below, so the
            // group exists whether or not the text is emitted.
            composer.startGroup(-382539527)
            if (connected != null) {
                // Elapsed connection time as HH:MM:SS
                val total = stats.seconds
                // For example, 3725 seconds gives 1 hour, 2 minutes and 5 seconds, shown as
                // 01:02:05. Hours are not wrapped, so 360000 seconds shows as 100:00:00.
                val hours = total / 3600
                val minutes = total % 3600 / 60
                val seconds = total % 60
                // String.format without a locale argument formats with the default locale.
                val elapsed = String.format("%02d:%02d:%02d", hours, minutes, seconds)
                Texts.text(
                    elapsed,
                    null,
                    colors.textSecondary,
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
                    (composer.consume(typography) as Typography).titleStyle,
                    composer,
                    0,
                    0,
                    65530,
                )
            }
            composer.end(false)
            // Closes the row node opened by startNode, so the divider and info rows that follow
            // are its siblings rather than its children.
            composer.end(true)
            Widgets.divider(0, composer)
            // Build the groups icon once and cache it
            var groupsIcon = FilledIconCache.groups
            // The cache is filled by the first composition that finds it empty; after that the
            // same built icon is reused.
            if (groupsIcon == null) {
                // The viewport and size are both 24 by 24, so the path coordinates below are in 0
                // to 24 units.
                val builder = ImageVector.Builder("Filled.Groups", 24.dp, 24.dp, 24.0f, 24.0f)
                val fill = SolidColor(Color.Black)
                val path = PathBuilder()
                path.moveTo(12.0f, 12.75f)
                path.curveToRelative(1.63f, 0.0f, 3.07f, 0.39f, 4.24f, 0.9f)
                path.curveToRelative(1.08f, 0.48f, 1.76f, 1.56f, 1.76f, 2.73f)
                path.lineTo(18.0f, 18.0f)
                path.horizontalLineTo(6.0f)
                path.lineToRelative(0.0f, -1.61f)
                path.curveToRelative(0.0f, -1.18f, 0.68f, -2.26f, 1.76f, -2.73f)
                path.curveTo(8.93f, 13.14f, 10.37f, 12.75f, 12.0f, 12.75f)
                path.close()
                path.moveTo(4.0f, 13.0f)
                path.curveToRelative(1.1f, 0.0f, 2.0f, -0.9f, 2.0f, -2.0f)
                path.curveToRelative(0.0f, -1.1f, -0.9f, -2.0f, -2.0f, -2.0f)
                path.reflectiveCurveToRelative(-2.0f, 0.9f, -2.0f, 2.0f)
                path.curveTo(2.0f, 12.1f, 2.9f, 13.0f, 4.0f, 13.0f)
                path.close()
                path.moveTo(5.13f, 14.1f)
                path.curveTo(4.76f, 14.04f, 4.39f, 14.0f, 4.0f, 14.0f)
                path.curveToRelative(-0.99f, 0.0f, -1.93f, 0.21f, -2.78f, 0.58f)
                path.curveTo(0.48f, 14.9f, 0.0f, 15.62f, 0.0f, 16.43f)
                path.verticalLineTo(18.0f)
                path.lineToRelative(4.5f, 0.0f)
                path.verticalLineToRelative(-1.61f)
                path.curveTo(4.5f, 15.56f, 4.73f, 14.78f, 5.13f, 14.1f)
                path.close()
                path.moveTo(20.0f, 13.0f)
                path.curveToRelative(1.1f, 0.0f, 2.0f, -0.9f, 2.0f, -2.0f)
                path.curveToRelative(0.0f, -1.1f, -0.9f, -2.0f, -2.0f, -2.0f)
                path.reflectiveCurveToRelative(-2.0f, 0.9f, -2.0f, 2.0f)
                path.curveTo(18.0f, 12.1f, 18.9f, 13.0f, 20.0f, 13.0f)
                path.close()
                path.moveTo(24.0f, 16.43f)
                path.curveToRelative(0.0f, -0.81f, -0.48f, -1.53f, -1.22f, -1.85f)
                path.curveTo(21.93f, 14.21f, 20.99f, 14.0f, 20.0f, 14.0f)
                path.curveToRelative(-0.39f, 0.0f, -0.76f, 0.04f, -1.13f, 0.1f)
                path.curveToRelative(0.4f, 0.68f, 0.63f, 1.46f, 0.63f, 2.29f)
                path.verticalLineTo(18.0f)
                path.lineToRelative(4.5f, 0.0f)
                path.verticalLineTo(16.43f)
                path.close()
                path.moveTo(12.0f, 6.0f)
                path.curveToRelative(1.66f, 0.0f, 3.0f, 1.34f, 3.0f, 3.0f)
                path.curveToRelative(0.0f, 1.66f, -1.34f, 3.0f, -3.0f, 3.0f)
                path.reflectiveCurveToRelative(-3.0f, -1.34f, -3.0f, -3.0f)
                path.curveTo(9.0f, 7.34f, 10.34f, 6.0f, 12.0f, 6.0f)
                path.close()
                // All subpaths go into one path with a single solid fill.
                builder.addPath(path.nodes, fill = fill)
                groupsIcon = builder.build()
                FilledIconCache.groups = groupsIcon
            }
            // The group and server rows pass their click actions through; the transport and address
            // rows further down pass null instead.
            Widgets.infoRow(groupsIcon, UiUtils.string(R.string.vpn_info_group, composer), groupText, null, null, groupClick, composer, 0, 24)
            Widgets.divider(0, composer)
            Widgets.infoRow(Widgets.rowIcon(), UiUtils.string(R.string.vpn_info_server, composer), serverText, null, null, serverClick, composer, 0, 24)
            Widgets.divider(0, composer)
            // Build the split icon once and cache it
            var splitIcon = IconCache.callSplit
            // Same lazy caching as the groups icon, but stored in IconCache.
            if (splitIcon == null) {
                val builder = ImageVector.Builder("Filled.CallSplit", 24.dp, 24.dp, 24.0f, 24.0f)
                val fill = SolidColor(Color.Black)
                val path = PathBuilder()
                path.moveTo(14.0f, 4.0f)
                path.lineToRelative(2.29f, 2.29f)
                path.lineToRelative(-2.88f, 2.88f)
                path.lineToRelative(1.42f, 1.42f)
                path.lineToRelative(2.88f, -2.88f)
                path.lineTo(20.0f, 10.0f)
                path.lineTo(20.0f, 4.0f)
                path.close()
                path.moveTo(10.0f, 4.0f)
                path.lineTo(4.0f, 4.0f)
                path.verticalLineToRelative(6.0f)
                path.lineToRelative(2.29f, -2.29f)
                path.lineToRelative(4.71f, 4.7f)
                path.lineTo(11.0f, 20.0f)
                path.horizontalLineToRelative(2.0f)
                path.verticalLineToRelative(-8.41f)
                path.lineToRelative(-5.29f, -5.3f)
                path.close()
                builder.addPath(path.nodes, fill = fill)
                splitIcon = builder.build()
                IconCache.callSplit = splitIcon
            }
            val splitModeTitle = UiUtils.string(R.string.vpn_info_split_tunnel, composer)
            val splitModeLabel: String

            // The split-mode label is wrapped in a group, closed by the end(false) after the when.
            composer.startGroup(247802475)
            // The label depends on the mode's position in its enum. Ordinals 0, 1 and 2 map to
            // three string resources, each read inside its own keyed group; any further ordinal
            // falls to else.
            splitModeLabel = when (splitMode.ordinal) {
                0 -> ComposeHelpers.groupedString(composer, -263818783, R.string.vpn_split_mode_all, composer, false)

                1 -> ComposeHelpers.groupedString(composer, -263816123, R.string.vpn_split_mode_include, composer, false)

                2 -> ComposeHelpers.groupedString(composer, -263813147, R.string.vpn_split_mode_exclude, composer, false)

                else -> {
                    // The else branch opens and closes an empty group before throwing, so the
                    // group nesting is still balanced when the exception leaves.
                    composer.startGroup(-263820244)
                    composer.end(false)
                    throw NoWhenBranchMatchedException()
                }
            }
            composer.end(false)
            Widgets.infoRow(splitIcon, splitModeTitle, splitModeLabel, null, null, splitModeClick, composer, 0, 24)
            if (connected != null) {
                val config = stats.config
                // Transport and address rows need a connected state, a non-null stats.config and
                // extendedInfo set. Otherwise the card ends after the status row.
                if (config != null && config.extendedInfo) {
                    Widgets.divider(0, composer)
                    val transportIcon = IconCache.transport()
                    val transportTitle = UiUtils.string(R.string.vpn_info_transport, composer)
                    // Only DTLS gives "DTLS"; any other transport, including none, gives "TLS".
                    val transportName = if (connected.transport == VpnTransport.DTLS) "DTLS" else "TLS"
                    // Unlike the rows above, this one is passed the accent colour and no click
                    // action.
                    Widgets.infoRow(
                        transportIcon,
                        transportTitle,
                        transportName,
                        null,
                        colors.accent,
                        null,
                        composer,
                        0,
                        40,
                    )
                    // The address row and its divider appear only when an address is assigned.
                    val assignedAddress = connected.assignedAddress
                    if (assignedAddress != null) {
                        Widgets.divider(0, composer)
                        Widgets.infoRow(
                            Widgets.rowIcon(),
                            UiUtils.string(R.string.vpn_info_assigned_address, composer),
                            assignedAddress,
                            null,
                            null,
                            null,
                            composer,
                            0,
                            56,
                        )
                    }
                }
            }
        }
    }
}
