/* What a TokenTimeoutScheduler calls when a scheduled token's time is up. */
package callbacks

import tokens.TimeoutToken

interface TaskCallback {
    fun onTimeout(token: TimeoutToken)
}
