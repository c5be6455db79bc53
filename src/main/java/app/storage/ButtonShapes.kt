package app.storage

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.widget.Button

/**
 * The backgrounds of the input fields and buttons: rounded boxes, outlined while the field has
 * the focus, shaded while it loads.
 */
class ButtonShapes private constructor() {

    /**
     * Every box has a 1 dp outline, and rounded gives 5 dp corners, e.g. 10 px on a screen of
     * density 2.
     */
    private fun box(fill: Int, stroke: Int, rounded: Boolean): Drawable = GradientDrawable().apply {
        setColor(fill)
        setStroke(DisplayUnits.dp.toPx(1F), stroke)
        cornerRadius = if (rounded) DisplayUnits.dp.toPx(5F).toFloat() else 0F
    }

    fun createFocusedBackground(context: Context, rounded: Boolean): Drawable =
        box(Color.WHITE, Color.rgb(0x19, 0x76, 0xD2), rounded)

    fun createFocusedShadowBackground(context: Context, rounded: Boolean): Drawable =
        box(Color.WHITE, Color.rgb(0xBD, 0xBD, 0xBD), rounded)

    fun createLoadingBackground(context: Context, rounded: Boolean): Drawable =
        box(Color.rgb(0xEE, 0xEE, 0xEE), Color.rgb(0xBD, 0xBD, 0xBD), rounded)

    /** Gives the button a rounded background of the colour ("#RRGGBB"). */
    fun applyButtonColor(button: Button, color: String) {
        // Fill and outline share the colour, so no outline shows. A malformed string makes
        // Color.parseColor throw IllegalArgumentException.
        button.background = box(Color.parseColor(color), Color.parseColor(color), true)
    }

    companion object {
        @JvmField
        val shapes = ButtonShapes()
    }
}
