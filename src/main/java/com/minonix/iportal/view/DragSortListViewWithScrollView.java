/*
 * Measures the DragSortListView with an AT_MOST height of Integer.MAX_VALUE >> 2, the largest that
 * fits a MeasureSpec's size bits, so the list takes the height of all its rows and the enclosing
 * scroll view does the scrolling.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.mobeta.android.dslv.DragSortListView;

/**
 * A drag-to-sort list that sits in a scroll view: it takes the height of all its rows, so the
 * scroll view scrolls it.
 */
public class DragSortListViewWithScrollView extends DragSortListView {

    public DragSortListViewWithScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST));
    }
}
