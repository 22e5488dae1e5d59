/*
 * Wraps a Context. packageManager is read from the context on every access, while packageName is
 * read once at construction.
 */
package app.installed

import android.content.Context
import android.content.pm.PackageManager

class PackageHelper(val context: Context) {
    val packageManager: PackageManager
        get() = context.packageManager

    val packageName = context.packageName
}
