/*
 * Holds the app-wide objects that the view models share, and once started hands every saved settings
 * value on to the VPN service as its server config.
 */
package app.manager

import android.content.Context
import android.net.Uri
import app.settings.Settings
import app.settings.SettingsRepository
import kotlinx.coroutines.flow.collect
import ru.profitsi.vpn.vpn.api.ServerConfig
import ru.profitsi.vpn.vpn.api.SplitTunnelSettings
import ru.profitsi.vpn.vpn.service.NativeVpnService

class Manager(val context: Context, val settings: SettingsRepository) {
    suspend fun start() {
        current = this
        settings.data.collect { NativeVpnService.config.value = it?.let(::serverConfig) }
    }

    companion object {
        /** The started manager, for view models that the screens create without arguments. */
        @Volatile
        var current: Manager? = null

        fun serverConfig(settings: Settings): ServerConfig {
            val uri = Uri.parse(if ("://" in settings.url) settings.url.trim() else "https://" + settings.url.trim())
            val port = if (uri.port > 0) uri.port else if (uri.scheme == "http") 80 else 443
            return ServerConfig(
                host = uri.host ?: settings.url,
                port = port,
                groupId = settings.groupId,
                groupName = settings.groupName,
                groupDisplayName = settings.groupName,
                splitTunnelSettings = SplitTunnelSettings(settings.splitMode, settings.splitApps),
                extendedInfo = settings.extendedInfo,
                scheme = uri.scheme ?: "https",
                username = settings.username,
                password = settings.password,
            )
        }
    }
}
