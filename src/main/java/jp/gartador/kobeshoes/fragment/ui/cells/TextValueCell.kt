package jp.gartador.kobeshoes.fragment.ui.cells

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/** A row that shows a text and its value, with a divider under it. */
class TextValueCell(context: Context) : LinearLayout(context) {
    private val textView = TextView(context)
    private val valueView = TextView(context)
    private val divider = View(context).apply { setBackgroundColor(Color.LTGRAY) }

    init {
        orientation = VERTICAL
        val padding = (16 * resources.displayMetrics.density).toInt()
        val row = LinearLayout(context).apply { setPadding(padding, padding, padding, padding) }
        row.addView(textView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        row.addView(valueView)
        addView(row)
        addView(divider, LayoutParams(LayoutParams.MATCH_PARENT, 1))
    }

    fun setTextAndValue(text: String, value: String, divider: Boolean) {
        textView.text = text
        valueView.text = value
        this.divider.visibility = if (divider) View.VISIBLE else View.INVISIBLE
    }

    fun setTextColor(color: String) {
        textView.setTextColor(Color.parseColor(color))
    }
}
