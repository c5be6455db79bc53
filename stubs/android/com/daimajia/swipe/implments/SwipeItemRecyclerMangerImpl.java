package com.daimajia.swipe.implments;

import android.view.View;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.daimajia.swipe.util.Attributes;

/**
 * Stand-in for daimajia AndroidSwipeLayout's item manager (the library is not served here): a
 * row bound again starts closed; in Single mode opening one row is not tracked across rows.
 */
public class SwipeItemRecyclerMangerImpl {
    public Attributes.Mode mode = Attributes.Mode.Single;
    private final RecyclerSwipeAdapter<?> adapter;

    public SwipeItemRecyclerMangerImpl(RecyclerSwipeAdapter<?> adapter) {
        this.adapter = adapter;
    }

    public void bindView(View view, int position) {
        View swipe = view.findViewById(adapter.getSwipeLayoutResourceId(position));
        if (swipe instanceof SwipeLayout) ((SwipeLayout) swipe).close();
    }
}
