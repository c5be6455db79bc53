package app.teltalor;

/** Told when one of the tutorial's agree checkboxes changes. */
public interface AgreeListener {
    /**
     * Called after any agree checkbox changes. It carries no state, so the implementer reads the
     * boxes itself.
     */
    void updateAgreeButton();
}
