/* The Android Handler whose queue holds the delayed expiry tasks. */
package scheduler

import android.os.Handler

class HandlerScheduler(val handler: Handler)
