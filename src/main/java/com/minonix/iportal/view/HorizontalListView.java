/*
 * Keeps every adapter row as a child at once, side by side, and scrolls by shifting their left
 * edges with an offset. A new adapter or a data change marks the rows stale. The next measure or
 * layout rebuilds them in fillRows and measures them at their natural width. onLayout then places
 * them from the clamped offset. A gesture detector sees each touch before the children do: it
 * turns drags into offset changes and taps into item clicks.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A list that lays its adapter's rows out in one line, left to right, and scrolls sideways by
 * dragging (e.g. the channels of a group message). A tap on a row reaches the item click listener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    /**
     * Pixels scrolled from the start; kept between 0 and contentWidth minus the view's width.
     */
    private int offset;
    /**
     * Sum of the rows' measured widths from the last measure, padding excluded; it bounds offset.
     */
    private int contentWidth;
    private boolean dataChanged;
    private final GestureDetector gestures;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Only marks the rows stale; they are rebuilt in fillRows during the next measure or
            // layout.
            dataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down lets the detector go on to report scrolls and taps for
                // this gesture.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // dx is the previous x minus the current x, so dragging the finger left gives a
                // positive dx and moves further into the list.
                scrollTo(offset + (int) dx);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Every adapter row is a child in adapter order, so the child index is the adapter
                // position. The hit test checks x only, against child edges already shifted by
                // offset.
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        performItemClick(child, i, adapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        // A new adapter starts at the beginning and forces a rebuild even when the row count is
        // unchanged.
        offset = 0;
        dataChanged = true;
        requestLayout();
    }

    @Override
    public int getCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    // every row, built again when the data changed; rows are few
    private void fillRows() {
        // Skips the rebuild when nothing was flagged and the child count still matches the
        // adapter, so an unchanged list keeps its views.
        if (!dataChanged && getChildCount() == (adapter == null ? 0 : adapter.getCount())) {
            return;
        }
        dataChanged = false;
        // The old rows are kept by index and handed back to getView as convertView for the same
        // position.
        View[] old = new View[getChildCount()];
        for (int i = 0; i < old.length; i++) {
            old[i] = getChildAt(i);
        }
        removeAllViewsInLayout();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            View row = adapter.getView(i, i < old.length ? old[i] : null, this);
            LayoutParams params = row.getLayoutParams();
            if (params == null) {
                // Rows that come without params get wrap-content width and full height.
                params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            }
            addViewInLayout(row, -1, params, true);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        fillRows();
        int rowHeight = 0;
        contentWidth = 0;
        // Under an exact height, rows get that height less vertical padding; otherwise they
        // measure freely and the tallest one sets the height.
        int childHeightSpec = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec)
                - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), childHeightSpec);
            contentWidth += child.getMeasuredWidth();
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // Only an unspecified width takes the content width. At-most and exact widths take the
        // given size, so a short list still fills the space.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? contentWidth : MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(rowHeight + getPaddingTop() + getPaddingBottom(),
                heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        fillRows();
        // Math.min runs before Math.max, so content narrower than the view gives offset 0 instead
        // of a negative value.
        offset = Math.max(0, Math.min(offset, contentWidth - (r - l)));
        int x = getPaddingLeft() - offset;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // A row still measured at 0 by 0 is measured again, at the full height this view was
            // given.
            if (child.getMeasuredWidth() == 0 && child.getMeasuredHeight() == 0) {
                child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
            }
            child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(),
                    getPaddingTop() + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
    }

    private void scrollTo(int newOffset) {
        // Clamps the same way as onLayout; with contentWidth 500 and width 300 the offset stays
        // within 0 to 200.
        int max = Math.max(0, contentWidth - getWidth());
        offset = Math.max(0, Math.min(newOffset, max));
        requestLayout();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = gestures.onTouchEvent(ev);
        // The non-short-circuit | ensures super still dispatches to the children even when the
        // detector consumed the event.
        return handled | super.dispatchTouchEvent(ev);
    }
}
