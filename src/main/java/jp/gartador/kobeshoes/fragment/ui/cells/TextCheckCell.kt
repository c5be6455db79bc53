package jp.gartador.kobeshoes.fragment.ui.cells

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/** A row that can be ticked: its text, a tick mark when checked, and a divider under it. */
class TextCheckCell(context: Context) : LinearLayout(context) {
    private val textView = TextView(context)
    private val mark = TextView(context)
    private val divider = View(context).apply { setBackgroundColor(Color.LTGRAY) }
    private var checked = false

    val isChecked get() = checked

    init {
        orientation = VERTICAL
        val padding = (16 * resources.displayMetrics.density).toInt()
        val row = LinearLayout(context).apply { setPadding(padding, padding, padding, padding) }
        row.addView(textView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        row.addView(mark)
        addView(row)
        addView(divider, LayoutParams(LayoutParams.MATCH_PARENT, 1))
    }

    fun setChecked(checked: Boolean) {
        this.checked = checked
        mark.text = if (checked) "✓" else ""
    }

    fun setTextAndCheck(text: String, checked: Boolean, divider: Boolean) {
        textView.text = text
        setChecked(checked)
        this.divider.visibility = if (divider) View.VISIBLE else View.INVISIBLE
    }

    fun setDividerColor(color: String) {
        divider.setBackgroundColor(Color.parseColor(color))
    }
}
