/*
 * Adds fade animations to group expand and collapse. Expanding marks the group on the adapter, and
 * the adapter's final getChildView fades in each child of that group as the list asks for it,
 * clearing the mark at the last child. Collapsing fades out the group's child rows already on
 * screen and closes the group only after the fade's duration has passed.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView whose groups open and close with an animation: the children of a group
 * just opened fade in, those of a group being closed fade out before it closes.
 */
public class AnimatedExpandableListView extends ExpandableListView {
    private static final long DURATION = 200;

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean expandGroupWithAnimation(int groupPos) {
        // Without an AnimatedExpandableListAdapter the group simply expands with no fade.
        AnimatedExpandableListAdapter adapter = adapter();
        if (adapter != null) {
            adapter.fadeIn = groupPos;
        }
        return expandGroup(groupPos);
    }

    public boolean collapseGroupWithAnimation(final int groupPos) {
        boolean animated = false;
        for (int i = 0; i < getChildCount(); i++) {
            // Only on-screen rows are checked: i is a child-view index, the first visible position
            // plus i is the list position, and that is turned into a packed group/child position.
            long packed = getExpandableListPosition(getFirstVisiblePosition() + i);
            if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_CHILD
                    && getPackedPositionGroup(packed) == groupPos) {
                AlphaAnimation out = new AlphaAnimation(1f, 0f);
                out.setDuration(DURATION);
                getChildAt(i).startAnimation(out);
                animated = true;
            }
        }
        // When none of the group's children are visible, the group closes at once and
        // collapseGroup's result is returned.
        if (!animated) {
            return collapseGroup(groupPos);
        }
        // The collapse waits DURATION so the fade can finish; the method reports true before the
        // group has actually closed.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                collapseGroup(groupPos);
            }
        }, DURATION);
        return true;
    }

    private AnimatedExpandableListAdapter adapter() {
        return getExpandableListAdapter() instanceof AnimatedExpandableListAdapter
                ? (AnimatedExpandableListAdapter) getExpandableListAdapter() : null;
    }

    /** Adapter of the list: children come from getRealChildView / getRealChildrenCount. */
    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {
        /**
         * Group whose children fade in as they are built; -1 means none.
         */
        private int fadeIn = -1;

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild,
                                              View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                       View convertView, ViewGroup parent) {
            View view = getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
            if (groupPosition == fadeIn) {
                AlphaAnimation in = new AlphaAnimation(0f, 1f);
                in.setDuration(DURATION);
                view.startAnimation(in);
                // Clearing the mark at the last child means later rebinds of those rows, such as
                // on scrolling, do not fade again.
                if (isLastChild) {
                    fadeIn = -1;
                }
            }
            return view;
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            return getRealChildrenCount(groupPosition);
        }
    }
}
