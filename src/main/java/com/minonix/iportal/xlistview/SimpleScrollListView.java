/*
 * Forces the list to measure its height as if unbounded, so it lays out every row at once and the
 * enclosing scrolling page does all the scrolling.
 */
package com.minonix.iportal.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that is as tall as all its rows, for lists inside a scrolling page (it does not
 * scroll itself).
 */
public class SimpleScrollListView extends ListView {

    public SimpleScrollListView(Context context) {
        super(context);
    }

    public SimpleScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleScrollListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The shift keeps the size clear of the MeasureSpec mode bits. AT_MOST with that size
        // makes ListView report the height of all its rows.
        int expand = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expand);
    }
}
