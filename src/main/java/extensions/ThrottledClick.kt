package extensions

import android.os.SystemClock
import android.view.View

/** A tap runs the action with the view, unless the last tap that ran it was under a second ago. */
fun View.setThrottledViewClickListener(action: (View) -> Unit) {
    // Each call keeps its own last time, and ignored taps don't move it.
    var last = 0L
    setOnClickListener { view ->
        val now = SystemClock.elapsedRealtime()
        if (now - last >= 1000) {
            last = now
            action(view)
        }
    }
}
