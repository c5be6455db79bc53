/*
 * A FrameLayout holding one padded grey title, whose text setTitle replaces.
 */
package jp.gartador.kobeshoes.fragment.ui.cells

import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout
import android.widget.TextView

/** A list's heading row: a grey title. */
class HeaderCell(context: Context) : FrameLayout(context) {
    private val titleView = TextView(context).apply {
        setTextColor(Color.DKGRAY)
        val padding = (16 * resources.displayMetrics.density).toInt()
        // 16 dp on the top and sides and half that below the title.
        setPadding(padding, padding, padding, padding / 2)
    }

    init {
        addView(titleView)
    }

    fun setTitle(title: String, divider: Boolean) {
        titleView.text = title
    }
}
