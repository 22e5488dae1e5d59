/* The key of a list entry, through LogMasker's key kinds (6: an installed app's package name). */
package keys

import app.installed.LogMasker

class AppKeyLambda(val kind: Int) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = LogMasker(kind)(p1)
}
