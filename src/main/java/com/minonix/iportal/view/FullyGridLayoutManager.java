/*
 * GridLayoutManager that reports it can scroll in neither direction, so the RecyclerView itself
 * never scrolls and a containing scrolling page moves it instead.
 */
package com.minonix.iportal.view;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * A grid that is as tall as all its rows and does not scroll itself, for a grid inside a scrolling
 * page.
 */
public class FullyGridLayoutManager extends GridLayoutManager {

    public FullyGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }

    @Override
    public boolean canScrollHorizontally() {
        return false;
    }
}
