package jp.gartador.kobeshoes.fragment.ui.cells

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

/** A row with a text and a check mark that shows a setting's state, a divider under it unless it ends its group. */
class TextCheckCell(context: Context) : LinearLayout(context) {
    private val textView = TextView(context)
    /**
     * Neither clickable nor focusable, so taps go to the row and the box only shows the state.
     */
    private val checkBox = CheckBox(context).apply { isClickable = false; isFocusable = false }
    private val divider = View(context).apply { setBackgroundColor(Color.LTGRAY) }

    init {
        orientation = VERTICAL
        val padding = (16 * resources.displayMetrics.density).toInt()
        // Half the padding above and below, e.g. 24 px at density 3.0.
        val row = LinearLayout(context).apply { setPadding(padding, padding / 2, padding, padding / 2) }
        row.addView(textView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        row.addView(checkBox)
        addView(row)
        addView(divider, LayoutParams(LayoutParams.MATCH_PARENT, 1))
    }

    fun setChecked(checked: Boolean) {
        checkBox.isChecked = checked
    }

    val isChecked get() = checkBox.isChecked

    /** last: the row ends its group (no divider under it). */
    fun setCheckItem(text: String, checked: Boolean, divider: Boolean, last: Boolean) {
        textView.text = text
        checkBox.isChecked = checked
        // INVISIBLE keeps the 1-pixel space, so rows have one height with or without a divider.
        this.divider.visibility = if (divider && !last) View.VISIBLE else View.INVISIBLE
    }

    /**
     * A malformed text throws IllegalArgumentException and the colour stays as it was.
     */
    fun setDividerColor(color: String) {
        divider.setBackgroundColor(Color.parseColor(color))
    }
}
