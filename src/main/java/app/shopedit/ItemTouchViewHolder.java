package app.shopedit;

/** A row that shows when it is being dragged. */
public interface ItemTouchViewHolder {
    void highlight();

    /**
     * Undoes highlight, giving the row back its normal look.
     */
    void clearHighlight();
}
