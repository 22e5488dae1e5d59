/*
 * The theme choices; their order sets the cycle the settings button steps through.
 */
package app.settings

enum class ThemeMode { SYSTEM, LIGHT, DARK }
