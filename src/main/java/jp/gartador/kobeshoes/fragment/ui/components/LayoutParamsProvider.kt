package jp.gartador.kobeshoes.fragment.ui.components

import android.content.res.Resources
import android.widget.FrameLayout

/** Layout parameters for views the screens add in code: width and height, margins in dp. */
object LayoutParamsProvider {
    /**
     * Width and height pass through unchanged, in pixels or as MATCH_PARENT or WRAP_CONTENT.
     */
    fun createLayoutParams(width: Int, height: Int) = FrameLayout.LayoutParams(width, height)

    fun createParams(width: Int, height: Int) = FrameLayout.LayoutParams(width, height)

    fun createParams(width: Int, height: Int, left: Float, top: Float, right: Float, bottom: Float) =
        FrameLayout.LayoutParams(width, height).apply { setMargins(dp(left), dp(top), dp(right), dp(bottom)) }

    /**
     * Uses the system's density rather than a context's, e.g. 8 dp at 2.75 gives 22 px.
     */
    private fun dp(value: Float) = (value * Resources.getSystem().displayMetrics.density).toInt()
}
