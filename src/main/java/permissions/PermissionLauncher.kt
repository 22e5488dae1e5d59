/*
 * Asks the activity for one runtime permission and hands the answer on: at once when it is already
 * granted, else when the activity passes on the request's result.
 */
package permissions

import android.app.Activity
import android.content.pm.PackageManager

class PermissionLauncher(private val activity: Activity, private val onResult: (Any?) -> Any?) {
    fun launch(permission: String) {
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            onResult(true)
        } else {
            val code = synchronized(pending) { (pending.keys.maxOrNull() ?: 0) + 1 }
            pending[code] = this
            activity.requestPermissions(arrayOf(permission), code)
        }
    }

    companion object {
        private val pending = mutableMapOf<Int, PermissionLauncher>()

        /** Called by the activity with a permission request's result; an interrupted request (no results) keeps waiting. */
        fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
            if (grantResults.isEmpty()) return
            val launcher = synchronized(pending) { pending.remove(requestCode) } ?: return
            launcher.onResult(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
        }
    }
}
