/*
 * Wraps the normal layout pass in a try block and changes nothing else.
 */
package com.minonix.iportal.util;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A vertical LinearLayoutManager that logs, instead of crashing on, the "Inconsistency detected"
 * error RecyclerView throws when a list changed before its adapter was told.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            // Only IndexOutOfBoundsException is caught. That layout pass stops where it failed and
            // the error is logged, while any other exception still propagates.
            SeuLogUtil.error(e);
        }
    }
}
