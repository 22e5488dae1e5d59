/*
 * Delays an expiry task for each token on the scheduler's Android Handler. It records the posted
 * runnable in a map guarded by lock, so cancelTimeout can later take it back out and remove it
 * from the handler queue.
 */
package app.timeout

import callbacks.TaskCallback
import scheduler.HandlerScheduler
import tasks.ExpiryTask
import tokens.TimeoutToken

import java.util.concurrent.TimeUnit

class TokenTimeoutScheduler(
    val scheduler: HandlerScheduler,
    val callback: TaskCallback
) {
    /**
     * Ninety minutes, which is 5,400,000 ms.
     */
    val timeoutMillis = TimeUnit.MINUTES.toMillis(90)
    val lock = Any()
    val pendingTasks = mutableMapOf<TimeoutToken, Runnable>()

    fun scheduleTimeout(token: TimeoutToken) {
        val task = ExpiryTask(5, this, token)
        // A token scheduled again takes its earlier runnable off the handler, so only the latest
        // expiry fires.
        val earlier = synchronized(lock) {
            pendingTasks.put(token, task)
        }
        earlier?.let { scheduler.handler.removeCallbacks(it) }
        scheduler.handler.postDelayed(task, timeoutMillis)
    }

    fun cancelTimeout(token: TimeoutToken) {
        val runnable =
            synchronized(lock) {
                pendingTasks.remove(token)
            } ?: return
        scheduler.handler.removeCallbacks(runnable)
    }
}
