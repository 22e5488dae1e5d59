/*
 * The runnable that a TokenTimeoutScheduler posts for a token. When it runs it takes the token out of
 * the pending tasks and hands it to the scheduler's callback; kind names the task's role (5: expiry).
 */
package tasks

import app.timeout.TokenTimeoutScheduler
import tokens.TimeoutToken

class ExpiryTask(
    val kind: Int,
    val scheduler: TokenTimeoutScheduler,
    val token: TimeoutToken,
) : Runnable {
    override fun run() {
        synchronized(scheduler.lock) { scheduler.pendingTasks.remove(token) }
        scheduler.callback.onTimeout(token)
    }
}
