/*
 * An item decoration that reserves gaps in getItemOffsets and can paint them in onDraw. The layout
 * decides the gap. A GridLayoutManager with more than one span is treated as a grid. A horizontal
 * LinearLayoutManager gets a gap on the right. Everything else, a one-span grid included, gets a
 * gap at the bottom. onDraw fills the whole area between each child and its decorated bounds with
 * margins, so it paints whatever space was reserved around the child.
 */
package com.minonix.iportal.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A gap of a set width (px) and colour between the items of a RecyclerView: below each row of a
 * vertical list, to the right of each item of a horizontal one, and between the cells of a grid.
 * Colour 0 (transparent) leaves the gap empty. Built as
 * {@code new RecyclerViewDivider().setDividerColor(c).setDividerWith(px)}; the width is 1 px
 * unless set.
 */
public class RecyclerViewDivider extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Gap size in pixels; it is used for the reserved offsets and, when positive, for drawing.
     */
    private int dividerWidth = 1;

    public RecyclerViewDivider() {
        paint.setStyle(Paint.Style.FILL);
        // Colour 0 is fully transparent, which onDraw treats as "draw nothing".
        paint.setColor(0);
    }

    public RecyclerViewDivider setDividerColor(int color) {
        paint.setColor(color);
        return this;
    }

    public RecyclerViewDivider setDividerWith(int width) {
        dividerWidth = width;
        return this;
    }

    private static int spanCount(RecyclerView parent) {
        RecyclerView.LayoutManager lm = parent.getLayoutManager();
        // Any other layout manager, or none, counts as one span.
        return lm instanceof GridLayoutManager ? ((GridLayoutManager) lm).getSpanCount() : 1;
    }

    private static boolean horizontal(RecyclerView parent) {
        RecyclerView.LayoutManager lm = parent.getLayoutManager();
        return lm instanceof LinearLayoutManager
                && ((LinearLayoutManager) lm).getOrientation() == RecyclerView.HORIZONTAL;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Views without an adapter position, such as items being removed, get no offsets.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int spans = spanCount(parent);
        if (spans > 1) {
            // grid: share the gap between the cells of a row, and a gap below each row
            int column = position % spans;
            // Splits the gap so that every cell gives up the same width; e.g. width 12 and 3 spans
            // give column 0 left 0 and right 8, column 1 left 4 and right 4, and column 2 left 8
            // and right 0. Neighbouring cells then sum to 12, and the outer edges stay flush.
            outRect.left = column * dividerWidth / spans;
            outRect.right = dividerWidth - (column + 1) * dividerWidth / spans;
            outRect.bottom = dividerWidth;
        } else if (horizontal(parent)) {
            outRect.right = dividerWidth;
        } else {
            outRect.bottom = dividerWidth;
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // A transparent colour or a non-positive width skips drawing; the offsets are still
        // reserved.
        if (paint.getColor() == 0 || dividerWidth <= 0) {
            return;
        }
        // fill each item's gap: the part of its decorated bounds outside the item itself
        Rect bounds = new Rect();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            parent.getDecoratedBoundsWithMargins(child, bounds);
            int left = child.getLeft(), top = child.getTop(), right = child.getRight(), bottom = child.getBottom();
            // The left and right strips run the full decorated height, while the top and bottom
            // strips span only the child's width, so no corner is painted twice.
            c.drawRect(bounds.left, bounds.top, left, bounds.bottom, paint);
            c.drawRect(right, bounds.top, bounds.right, bounds.bottom, paint);
            c.drawRect(left, bounds.top, right, top, paint);
            c.drawRect(left, bottom, right, bounds.bottom, paint);
        }
    }
}
