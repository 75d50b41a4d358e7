/*
 * Gives each grid cell offsets from its column and row. The spacing is split between neighbouring
 * cells so every column ends up the same width.
 */
package com.minonix.iportal.view;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Even spacing between the cells of a grid. includeEdge also puts the spacing at the left and
 * right edges; includeTopBottom at the top and bottom ones (the grid's page usually has its own).
 */
public class GridSpacingItemNotBothDecoration extends RecyclerView.ItemDecoration {
    private final int spanCount;
    private final int spacing;
    private final boolean includeEdge;
    private final boolean includeTopBottom;

    public GridSpacingItemNotBothDecoration(int spanCount, int spacing, boolean includeEdge, boolean includeTopBottom) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
        this.includeTopBottom = includeTopBottom;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // Assumes each item spans one column, so the column and the first row follow from the
        // adapter position alone.
        int column = position % spanCount;
        int count = state.getItemCount();
        boolean firstRow = position < spanCount;
        // The last row holds count % spanCount items, or a full row when that is zero: with 7
        // items in 3 columns it starts at position 6, with 6 items at position 3.
        boolean lastRow = position >= count - (count % spanCount == 0 ? spanCount : count % spanCount);
        if (includeEdge) {
            // With spanCount 3 and spacing 30, the columns get left/right 30/10, 20/20 and 10/30:
            // each cell loses 40, and every gap, outer edges included, is 30.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;
        } else {
            // The same example without edges gives 0/20, 10/10 and 20/0: the outer edges are flush
            // and the inner gaps stay 30.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
        }
        outRect.top = firstRow ? (includeTopBottom ? spacing : 0) : spacing;
        outRect.bottom = lastRow && includeTopBottom ? spacing : 0;
    }
}
