/*
 * Forces the grid to measure its height as if unbounded, so it sizes itself to every row and the
 * scrolling parent scrolls the whole grid.
 */
package com.minonix.iportal.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that is as tall as all its rows, for grids inside a scrolling list (it does not
 * scroll itself).
 */
public class SimpleScrollGridView extends GridView {

    public SimpleScrollGridView(Context context) {
        super(context);
    }

    public SimpleScrollGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleScrollGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The shift keeps the size within the 30 bits a MeasureSpec leaves after its mode bits.
        // AT_MOST with that size makes GridView measure all rows instead of fitting the parent's
        // height.
        int expand = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expand);
    }
}
