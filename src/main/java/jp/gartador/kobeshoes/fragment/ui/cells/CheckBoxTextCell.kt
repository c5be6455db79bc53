/*
 * Builds a horizontal row of a square box and a label in code. setChecked is the one place that
 * draws the box, and both init and setColors call it, so new colours take effect at once in the
 * current state.
 */
package jp.gartador.kobeshoes.fragment.ui.cells

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/** A choice of a multiple-choice question: a square box, ticked when checked, and its text. */
class CheckBoxTextCell(context: Context) : LinearLayout(context) {
    private var checked = false
    private var uncheckedColor = Color.LTGRAY
    private var checkedColor = Color.DKGRAY
    private var checkColor = Color.WHITE
    private val box = TextView(context)
    private val label = TextView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // 20 dp in pixels, with a gap of half that before the label: 40 px and 20 px at density
        // 2.0.
        val size = (20 * resources.displayMetrics.density).toInt()
        box.gravity = Gravity.CENTER
        addView(box, LayoutParams(size, size).apply { marginEnd = size / 2 })
        // Width 0 with weight 1 lets the label take all the space left after the box.
        addView(label, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1F))
        setChecked(false, false)
    }

    /** The box's colours, unchecked, checked and of the tick, as "#RRGGBB" texts. */
    fun setColors(unchecked: String, checked: String, check: String) {
        // Color.parseColor throws IllegalArgumentException on text it cannot read; colours parsed
        // before the failing one are already kept.
        uncheckedColor = Color.parseColor(unchecked)
        checkedColor = Color.parseColor(checked)
        checkColor = Color.parseColor(check)
        setChecked(this.checked, false)
    }

    fun isChecked() = checked

    fun setChecked(checked: Boolean, animated: Boolean) {
        this.checked = checked
        // A new drawable is made each time; its border is always the checked colour, so an
        // unchecked box is a light square outlined in that colour.
        box.background = GradientDrawable().apply {
            setStroke(4, checkedColor)
            setColor(if (checked) checkedColor else uncheckedColor)
        }
        box.setTextColor(checkColor)
        box.text = if (checked) "✓" else ""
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
