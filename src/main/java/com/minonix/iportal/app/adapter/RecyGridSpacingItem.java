/*
 * Item decoration that spaces a grid evenly: it works out each cell's column, then splits the gap
 * between a cell's left and right sides.
 */
package com.minonix.iportal.app.adapter;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Even gaps (px) between the cells of a grid of spanCount columns; with includeEdge also along the
 * outer edges. A view that fills a whole row (a section header or footer) gets no gap.
 */
public class RecyGridSpacingItem extends RecyclerView.ItemDecoration {

    private final int spanCount;
    private final int spacing;
    private final boolean includeEdge;

    public RecyGridSpacingItem(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Column comes from the grid's span index when there is one, else the adapter position
        // modulo spanCount.
        int column;
        if (view.getLayoutParams() instanceof GridLayoutManager.LayoutParams) {
            GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) view.getLayoutParams();
            // A cell that spans the whole row gets no spacing at all, not even below it.
            if (lp.getSpanSize() >= spanCount) {
                outRect.set(0, 0, 0, 0);
                return;
            }
            column = lp.getSpanIndex();
        } else {
            column = parent.getChildAdapterPosition(view) % spanCount;
        }
        if (includeEdge) {
            // Example, 4 columns and spacing 20: columns 0 to 3 get left/right 20/5, 15/10, 10/15,
            // 5/20. Every cell gives up 25, and the gap between neighbours is 20, e.g. 5 plus 15.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;
            outRect.bottom = spacing;
        } else {
            // Example, 4 columns and spacing 20: columns 0 to 3 get left/right 0/15, 5/10, 10/5,
            // 15/0. Every cell gives up 15, the outer edges stay flush, and inner gaps are 20.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            // The top offset is never set; rows are spaced only by the bottom offset.
            outRect.bottom = spacing;
        }
    }
}
