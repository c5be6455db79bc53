package jp.gartador.kobeshoes.fragment.ui.cells

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/** A row with a title and its value at the end, a divider under it unless it ends its group. */
class TextValueCell(context: Context) : LinearLayout(context) {
    private val titleView = TextView(context)
    private val valueView = TextView(context)
    private val divider = View(context).apply { setBackgroundColor(Color.LTGRAY) }

    init {
        orientation = VERTICAL
        val padding = (16 * resources.displayMetrics.density).toInt()
        val row = LinearLayout(context).apply { setPadding(padding, padding, padding, padding) }
        row.addView(titleView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        // The value wraps its text; the title takes the rest of the width.
        row.addView(valueView)
        addView(row)
        addView(divider, LayoutParams(LayoutParams.MATCH_PARENT, 1))
    }

    /** last: the row ends its group (no divider under it). */
    fun setQuestion(title: String, value: String, divider: Boolean, last: Boolean) {
        titleView.text = title
        valueView.text = value
        // INVISIBLE keeps the 1-pixel space, so rows have one height with or without a divider.
        this.divider.visibility = if (divider && !last) View.VISIBLE else View.INVISIBLE
    }

    /** The colour of both texts, as "#rrggbb". */
    fun setTextColor(color: String) {
        // A malformed text throws at the first parse, before either colour changes.
        titleView.setTextColor(Color.parseColor(color))
        valueView.setTextColor(Color.parseColor(color))
    }
}
