package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for daimajia AndroidSwipeLayout's SwipeLayout (the library is not served here): the
 * first child is the bottom view, shown over the surface when open. No drag gesture.
 */
public class SwipeLayout extends FrameLayout {
    private boolean open;
    private View bottom;

    public SwipeLayout(Context context) {
        super(context);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 1) bottom = getChildAt(0);
        close();
    }

    /** Shows the bottom view beside the surface. */
    public void open() {
        open = true;
        if (bottom == null) return;
        bottom.setVisibility(View.VISIBLE);
        bottom.bringToFront();
    }

    public void close() {
        open = false;
        if (bottom != null) bottom.setVisibility(View.GONE);
    }

    public boolean isOpen() {
        return open;
    }
}
