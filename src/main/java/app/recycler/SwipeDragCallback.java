/*
 * Connects RecyclerView item gestures to an ItemActionListener. A long-press drag reports the
 * source and target adapter positions through onItemMove. The dragged holder is highlighted while
 * the gesture is active, and the highlight is cleared when it ends.
 */
package app.recycler;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.shopedit.ItemActionListener;
import app.shopedit.ItemTouchViewHolder;

public class SwipeDragCallback extends ItemTouchHelper.Callback {

    /**
     * Receives move and dismiss positions; every view holder passed in must be an
     * ItemTouchViewHolder, since highlight and clear cast to it without checking.
     */
    private final ItemActionListener listener;

    public SwipeDragCallback(ItemActionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // 上下方向のドラッグと左右方向のスワイプを許可
        final int dragFlag = ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
        return dragFlag ;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Viewを選択前に戻す
        final ItemTouchViewHolder itemTouchHelperViewHolder = (ItemTouchViewHolder) viewHolder;
        itemTouchHelperViewHolder.clearHighlight();
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Both positions are read at the moment of the move; returning true marks the move as
        // done, so ItemTouchHelper goes on to call onMoved.
        listener.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        listener.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Any non-idle state highlights the holder; the return to idle is handled by clearView,
        // which removes the highlight.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            final ItemTouchViewHolder itemTouchHelperViewHolder = (ItemTouchViewHolder) viewHolder;
            itemTouchHelperViewHolder.highlight();
        }

        super.onSelectedChanged(viewHolder, actionState);
    }
}
