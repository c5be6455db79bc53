/*
 * Callback interface that receives the RecyclerView view holder that was selected.
 */
package app.recycler;

import androidx.recyclerview.widget.RecyclerView;

/**
 * ViewHolderを受け取るコールバック
 */
public interface ViewHolderSelectListener {
    void onViewHolderSelected(RecyclerView.ViewHolder viewHolder);
}
