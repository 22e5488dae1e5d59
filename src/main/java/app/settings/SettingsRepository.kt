/*
 * The app's saved settings in SharedPreferences. data is null until setup has been saved; every save
 * writes all fields and publishes the new value.
 */
package app.settings

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import settings.SplitTunnelMode

/**
 * Keeps the saved settings in a private SharedPreferences file and mirrors them in a StateFlow.
 * read runs once, at construction; save writes every field and then publishes the new value;
 * update applies a change to the published value. The stored url marks that setup has been saved,
 * so a missing url yields null for the whole object. Settings holds each field with the same
 * defaults that read uses when a key is missing.
 */
data class Settings(
    val url: String,
    val isp: String,
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val blockScreenshots: Boolean = true,
    val hideInRecents: Boolean = true,
    val username: String = "",
    val password: String = "",
    val groupId: String? = null,
    val groupName: String? = null,
    val splitMode: SplitTunnelMode = SplitTunnelMode.ALL,
    val splitApps: Set<String> = emptySet(),
    val wifiNetworks: Set<String> = emptySet(),
    val extendedInfo: Boolean = true,
    val updateUrl: String = "",
)

class SettingsRepository(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    /**
     * The first value comes from disk, so every collector sees the saved settings at once without
     * waiting for a save.
     */
    private val state = MutableStateFlow(read())
    val data: StateFlow<Settings?> = state

    private fun read(): Settings? {
        // Without a url nothing else is read; other missing keys take the defaults below, and an
        // enum name for themeMode or splitMode that doesn't match an entry makes valueOf throw.
        val url = prefs.getString("url", null) ?: return null
        return Settings(
            url = url,
            isp = prefs.getString("isp", "")!!,
            themeMode = ThemeMode.valueOf(prefs.getString("themeMode", ThemeMode.SYSTEM.name)!!),
            blockScreenshots = prefs.getBoolean("blockScreenshots", true),
            hideInRecents = prefs.getBoolean("hideInRecents", true),
            username = prefs.getString("username", "")!!,
            password = prefs.getString("password", "")!!,
            groupId = prefs.getString("groupId", null),
            groupName = prefs.getString("groupName", null),
            splitMode = SplitTunnelMode.valueOf(prefs.getString("splitMode", SplitTunnelMode.ALL.name)!!),
            splitApps = prefs.getStringSet("splitApps", emptySet())!!.toSet(),
            wifiNetworks = prefs.getStringSet("wifiNetworks", emptySet())!!.toSet(),
            extendedInfo = prefs.getBoolean("extendedInfo", true),
            updateUrl = prefs.getString("updateUrl", "")!!,
        )
    }

    /**
     * apply writes to disk in the background while the flow is updated right away, so readers of
     * data see the new value before the write ends; a null groupId or groupName removes that key.
     */
    fun save(settings: Settings) {
        prefs.edit()
            .putString("url", settings.url)
            .putString("isp", settings.isp)
            .putString("themeMode", settings.themeMode.name)
            .putBoolean("blockScreenshots", settings.blockScreenshots)
            .putBoolean("hideInRecents", settings.hideInRecents)
            .putString("username", settings.username)
            .putString("password", settings.password)
            .putString("groupId", settings.groupId)
            .putString("groupName", settings.groupName)
            .putString("splitMode", settings.splitMode.name)
            .putStringSet("splitApps", settings.splitApps)
            .putStringSet("wifiNetworks", settings.wifiNetworks)
            .putBoolean("extendedInfo", settings.extendedInfo)
            .putString("updateUrl", settings.updateUrl)
            .apply()
        state.value = settings
    }

    /** Saves a change to the settings; nothing happens before setup has been saved. */
    fun update(change: (Settings) -> Settings) {
        // Works on the in-memory value, so two quick updates chain, with the second change seeing
        // the result of the first.
        state.value?.let { save(change(it)) }
    }
}

/** Saves a screen's pending changes to the settings when committed. */
class SettingsController(private val save: () -> Unit) {
    fun commit() = save()
}
