/*
 * Turns a long press into a drag that reports reorder steps. The internal long-click handler
 * records the pressed position and stops the parent from intercepting touches. onTouchEvent then
 * consumes moves, reporting each new cell under the finger and making it the drag position, until
 * up or cancel ends the drag. onMeasure makes the grid as tall as its content.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * A grid whose items are dragged to a new place: a long press picks an item up, moving the finger
 * over another cell reports onReordering(from, to) (the adapter moves the item), lifting the finger
 * drops it. The grid takes the height of all its rows, so it can sit in a scrolling list.
 */
public class DragSortGenGridView extends GridView {

    public interface OnReorderingListener {
        void onReordering(int from, int to);
    }

    private OnReorderingListener onReorderingListener;
    private OnItemLongClickListener onItemLongClickListener;
    private int dragPosition = INVALID_POSITION;

    public DragSortGenGridView(Context context) {
        super(context);
        init();
    }

    public DragSortGenGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The real long-click listener is installed through super, because the override below only
        // stores the caller's one; with no caller listener the long press is consumed.
        super.setOnItemLongClickListener((parent, view, position, id) -> {
            dragPosition = position;
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            return onItemLongClickListener == null || onItemLongClickListener.onItemLongClick(parent, view, position, id);
        });
    }

    public void setOnReorderingListener(OnReorderingListener listener) {
        onReorderingListener = listener;
    }

    /** Called after the item is picked up. */
    @Override
    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragPosition == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int position = pointToPosition((int) ev.getX(), (int) ev.getY());
                // Each step reports from the last cell reached, not the start: dragging from 0
                // across 1 to 2 gives onReordering(0, 1) and then (1, 2).
                if (position != INVALID_POSITION && position != dragPosition) {
                    int from = dragPosition;
                    dragPosition = position;
                    if (onReorderingListener != null) {
                        onReorderingListener.onReordering(from, position);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragPosition = INVALID_POSITION;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                // Up and cancel still go to GridView so its own touch state ends.
                return super.onTouchEvent(ev);
            default:
                return true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An AT_MOST height of Integer.MAX_VALUE >> 2 lets the grid measure every row, and the
        // shift keeps the size within the bits a MeasureSpec leaves beside its mode.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
