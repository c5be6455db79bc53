package jp.gartador.kobeshoes.fragment.ui.cells

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.ContextCompat

/** The gap between two groups of rows. */
class SectionCell(context: Context) : View(context) {
    init {
        // At least 24 dp high, e.g. 72 px at density 3.0.
        minimumHeight = (24 * resources.displayMetrics.density).toInt()
    }

    /** The given drawable, tinted with the colour. */
    fun createDrawable(context: Context, drawableId: Int, color: Int): Drawable? =
        ContextCompat.getDrawable(context, drawableId)?.mutate()?.apply { setTint(color) }
}
