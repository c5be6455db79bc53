/*
 * Forwards a click to onDebouncedClick only if more than 600 ms passed since the previous click.
 */
package app.ui.text

import android.os.SystemClock
import android.view.View

abstract class DebouncedClickListener : View.OnClickListener {
    private var lastClickTime: Long = 0L

    // 前回のクリックから600ms以内のクリックは無視する
    override fun onClick(v: View?) {
        val now = SystemClock.uptimeMillis()
        val diff = now - lastClickTime
        // Updated even for dropped clicks, so taps every 500 ms stay ignored.
        lastClickTime = now
        if (diff <= 600) {
            return
        }
        onDebouncedClick(v)
    }

    abstract fun onDebouncedClick(v: View?)

    companion object
}
