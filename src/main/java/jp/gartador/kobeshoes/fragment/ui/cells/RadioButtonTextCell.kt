/*
 * Builds a horizontal row of a round mark and a label in code. setChecked redraws the mark and is
 * the only way to change isChecked from outside; init and setColors both call it, so new colours
 * show at once in the current state.
 */
package jp.gartador.kobeshoes.fragment.ui.cells

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/** A choice of a single-choice question: a round mark, filled when checked, and its text. */
class RadioButtonTextCell(context: Context) : LinearLayout(context) {
    /**
     * Stays -1 until the owner assigns the choice's position.
     */
    var index = -1
    var isChecked = false
        private set
    private var uncheckedColor = Color.LTGRAY
    private var checkedColor = Color.DKGRAY
    private val mark = View(context)
    private val label = TextView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val size = (20 * resources.displayMetrics.density).toInt()
        // A 20 dp square, with a gap of half that before the label.
        addView(mark, LayoutParams(size, size).apply { marginEnd = size / 2 })
        addView(label, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1F))
        setChecked(false, false)
    }

    /** The mark's colours, unchecked and checked, as "#RRGGBB" texts. */
    fun setColors(unchecked: String, checked: String) {
        // Color.parseColor throws IllegalArgumentException on text it cannot read.
        uncheckedColor = Color.parseColor(unchecked)
        checkedColor = Color.parseColor(checked)
        setChecked(isChecked, false)
    }

    fun setChecked(checked: Boolean, animated: Boolean) {
        isChecked = checked
        mark.background = GradientDrawable().apply {
            // OVAL on a square view draws a circle; its border always uses the checked colour.
            shape = GradientDrawable.OVAL
            setStroke(4, checkedColor)
            setColor(if (checked) checkedColor else uncheckedColor)
        }
    }

    fun setText(text: String) {
        label.text = text
    }

    fun getText(): TextView = label

    fun setTextLineHeight(height: Float) {
        // Fractional heights are cut, so 18.9 gives 18 px.
        label.lineHeight = height.toInt()
    }

    fun setMultiline(multiline: Boolean) {
        label.isSingleLine = !multiline
    }
}
