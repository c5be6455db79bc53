package app.util

import android.content.Context

/**
 * Converts density-independent pixels to screen pixels.
 */
object DimensionConverter {
    /**
     * Rounds to the nearest pixel: 1.5 dp at density 2.75 is 4.125, giving 4.
     */
    fun dpToPx(context: Context, dp: Double): Int =
        Math.round(dp * context.resources.displayMetrics.density).toInt()
}
