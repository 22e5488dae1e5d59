/*
 * Holds one installed app, and isSystem also covers updated system apps.
 */
package app.installed

data class InstalledApp(
    val packageName: String,
    val label: String,
    val isSystem: Boolean,
    val hasInternet: Boolean,
)
