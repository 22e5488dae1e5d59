/*
 * Stand-in for Compose UI's Android-only composition locals (LocalContext, LocalConfiguration), which
 * no registry here serves for the JVM. ComponentActivity.setContent provides both.
 */
package androidx.compose.ui.platform

import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }

val LocalConfiguration = staticCompositionLocalOf<Configuration> { error("CompositionLocal LocalConfiguration not present") }
