/*
 * Builds page dots one at a time with addControl, each a view 8 dp square. setSelectedControl
 * redraws every dot's background as an oval in either the normal or the selected colour. The
 * selected index is 0-based, but a tap reports the 1-based number fixed when its dot was added.
 * Changing either colour repaints at once, and release drops the listener and every dot.
 */
package jp.gartador.kobeshoes.common.method;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of dots, one per page; the selected page's dot is dark. Tapping a dot tells the
 * listener its 1-based number.
 */
public class PageControl extends LinearLayout {

    public interface PageControlListener {
        void onPageControlSelected(int page);
    }

    private PageControlListener listener;
    private int selected;
    private int color = Color.LTGRAY;
    private int selectedColor = Color.DKGRAY;

    public PageControl(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public void setOnPageControlListener(PageControlListener listener) {
        this.listener = listener;
    }

    public void addControl() {
        View dot = new View(getContext());
        int size = (int) (8 * getResources().getDisplayMetrics().density);
        LayoutParams params = new LayoutParams(size, size);
        params.setMargins(size / 2, size / 2, size / 2, size / 2);
        dot.setLayoutParams(params);
        // Read before addView, so the first dot reports 1 and the third reports 3.
        final int page = getChildCount() + 1;
        dot.setOnClickListener(v -> {
            if (listener != null) listener.onPageControlSelected(page);
        });
        addView(dot);
        // Repaints every dot, so the new one gets its oval and the current selection stays marked.
        setSelectedControl(selected);
    }

    /** Marks the dot of the 0-based page; a page past the last dot marks the first. */
    public void setSelectedControl(int index) {
        // An index equal to the dot count also falls back to 0. A negative index passes this
        // check, so no dot matches it and every dot is drawn in the plain colour.
        selected = index < getChildCount() ? index : 0;
        for (int i = 0; i < getChildCount(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == selected ? selectedColor : color);
            getChildAt(i).setBackground(dot);
        }
    }

    public void setPageControlColor(int color) {
        this.color = color;
        setSelectedControl(selected);
    }

    public void setPageControlSelectedColor(int color) {
        selectedColor = color;
        setSelectedControl(selected);
    }

    public int getSelectedControl() {
        return selected;
    }

    public void release() {
        listener = null;
        removeAllViews();
    }
}
