/* A lifecycle observer whose kind picks the event it forwards: kind 3 tells a StartListener of ON_START. */
package observers

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import monitor.StartListener

class LifecycleObserverLambda(val kind: Int, val listener: StartListener) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (kind == 3 && event == Lifecycle.Event.ON_START) listener.onStart()
    }
}
