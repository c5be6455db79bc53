package app.shopedit;

/** What an edit list does when a row is dragged to another place or swiped away. */
public interface ItemActionListener {
    /**
     * Both positions are indices in the list being edited.
     */
    void onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
