package jp.gartador.kobeshoes.fragment.ui.cells

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/** A row that leads on: its text, an arrow, and a divider under it unless it ends its group. */
class TextArrowCell(context: Context) : LinearLayout(context) {
    private val textView = TextView(context)
    /**
     * Hidden until setTitleWithSubtitle shows it.
     */
    private val subtitleView = TextView(context).apply { visibility = View.GONE }
    private val divider = View(context).apply { setBackgroundColor(Color.LTGRAY) }

    init {
        orientation = VERTICAL
        val padding = (16 * resources.displayMetrics.density).toInt()
        val row = LinearLayout(context).apply { setPadding(padding, padding, padding, padding) }
        row.addView(textView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        row.addView(subtitleView)
        row.addView(TextView(context).apply { text = "›" })
        addView(row)
        // A 1-pixel line across the whole width.
        addView(divider, LayoutParams(LayoutParams.MATCH_PARENT, 1))
    }

    fun setItem(text: String, divider: Boolean) = setItemWithFlags(text, divider, false)

    /** last: the row ends its group (no divider is drawn under it either way). */
    fun setItemWithFlags(text: String, divider: Boolean, last: Boolean) {
        textView.text = text
        // A reused cell drops the subtitle of an earlier item.
        subtitleView.visibility = View.GONE
        // INVISIBLE keeps the 1-pixel space, so rows have one height with or without a divider.
        this.divider.visibility = if (divider && !last) View.VISIBLE else View.INVISIBLE
    }

    /** The row with a subtitle before its arrow, in the given text and background colours. */
    fun setTitleWithSubtitle(text: String, subtitle: String, textColor: Int, backgroundColor: Int, divider: Boolean, last: Boolean) {
        // Comes first because it hides the subtitle, which is shown again below.
        setItemWithFlags(text, divider, last)
        subtitleView.text = subtitle
        subtitleView.setTextColor(textColor)
        subtitleView.setBackgroundColor(backgroundColor)
        subtitleView.visibility = View.VISIBLE
    }
}
