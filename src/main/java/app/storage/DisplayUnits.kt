package app.storage

import android.content.res.Resources

/**
 * Converts density-independent sizes to pixels of this screen: DisplayUnits.dp.toPx(16F).
 */
class DisplayUnits private constructor() {
    /**
     * Rounds to the nearest pixel: 1.5 dp at density 3 is 4.5, which gives 5 px.
     */
    fun toPx(dp: Float): Int = Math.round(dp * Resources.getSystem().displayMetrics.density)

    companion object {
        @JvmField
        val dp = DisplayUnits()
    }
}
