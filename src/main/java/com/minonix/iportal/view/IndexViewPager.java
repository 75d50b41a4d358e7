/*
 * Stops the parent from taking touches on down and hands them back once a move is clearly
 * vertical. Horizontal drags then page this pager, and vertical drags scroll the enclosing list.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of the home cards (banner, app pages): inside the vertical card list it keeps
 * horizontal drags to itself.
 */
public class IndexViewPager extends ViewPager {

    /**
     * Where the current gesture went down, in this view's coordinates; later moves are measured
     * from here.
     */
    private float mDownX;
    private float mDownY;

    public IndexViewPager(Context context) {
        super(context);
    }

    public IndexViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && getParent() != null) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            getParent().requestDisallowInterceptTouchEvent(true);
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && getParent() != null) {
            float dx = Math.abs(ev.getX() - mDownX);
            float dy = Math.abs(ev.getY() - mDownY);
            // Control goes back to the parent only after the vertical move passes the touch slop
            // and beats the horizontal one; e.g. with a slop of 16, dx 5 and dy 20 release it.
            if (dy > ViewConfiguration.get(getContext()).getScaledTouchSlop() && dy > dx) {
                getParent().requestDisallowInterceptTouchEvent(false);
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
