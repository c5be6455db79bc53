package app.storage

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

/**
 * Watches the activity's window for the soft keyboard: the part of the screen it covers is the
 * root view's height less the visible frame's bottom, reported on each layout change.
 */
class SoftKeyboardMonitor(private val activity: Activity) {
    interface SoftKeyboardListener {
        fun onKeyboardHeightChanged(height: Int, orientation: Int)
        fun onKeyboardVisible(isVisible: Boolean)
    }

    private var listener: SoftKeyboardListener? = null
    /**
     * -1 matches no real height, so the first layout always reports, even a height of 0.
     */
    private var lastHeight = -1
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { check() }

    fun setListener(l: SoftKeyboardListener?) {
        listener = l
        // Clearing the listener also stops watching layouts, so register must be called again
        // afterwards.
        if (l == null) root().viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
    }

    fun register() {
        root().viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    private fun root(): View = activity.window.decorView

    private fun check() {
        val frame = Rect()
        root().getWindowVisibleDisplayFrame(frame)
        // Clamped at 0 in case the frame reaches past the root's bottom. Example: root 2000, frame
        // bottom 1200 gives 800.
        val height = Math.max(0, root().rootView.height - frame.bottom)
        if (height == lastHeight) return
        lastHeight = height
        val orientation = activity.resources.configuration.orientation
        // An undefined orientation (0) is reported as portrait.
        listener?.onKeyboardHeightChanged(height, if (orientation == 0) Configuration.ORIENTATION_PORTRAIT else orientation)
        listener?.onKeyboardVisible(height > 0)
    }
}
