package jp.gartador.kobeshoes.fragment.ui.components

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** The list of the settings-like screens: rows of cells, a tap on a clickable row reported with its position. */
class ShopListView(context: Context) : RecyclerView(context) {
    interface OnItemClickListener {
        fun onItemClick(v: View?, position: Int)
    }

    /** The adapter of a ShopListView: it says which rows take a tap. */
    abstract class ListAdapterBase : Adapter<ViewHolder>() {
        abstract fun isClickableRow(vh: ViewHolder?): Boolean
    }

    class ItemViewHolder(view: View) : ViewHolder(view)

    /**
     * While null, taps are ignored.
     */
    private var listener: OnItemClickListener? = null

    init {
        addOnChildAttachStateChangeListener(object : OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                // Set again on each attach, so reused rows keep it; it replaces any earlier click
                // listener on the row.
                view.setOnClickListener {
                    val holder = getChildViewHolder(view)
                    // A tap counts unless a ListAdapterBase says the row is not clickable; other
                    // adapters let every tap through.
                    if ((adapter as? ListAdapterBase)?.isClickableRow(holder) != false) {
                        // The position is RecyclerView.NO_POSITION (-1) when the row is no longer
                        // bound to an item.
                        listener?.onItemClick(view, holder.bindingAdapterPosition)
                    }
                }
            }

            override fun onChildViewDetachedFromWindow(view: View) {}
        })
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }
}
