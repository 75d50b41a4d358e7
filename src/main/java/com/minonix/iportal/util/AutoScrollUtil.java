/*
 * Drives a banner pager's page turns from a main-looper Handler: init binds the indicator and
 * cancels any earlier loop, start schedules the repeating turn, and destory cancels it and drops
 * the indicator. The static handler and indicator are shared by all callers, so only one banner
 * turns at a time.
 */
package com.minonix.iportal.util;

import android.os.Handler;
import android.os.Looper;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.RoundCirclePageIndicator;

/**
 * Turns the home banner's pages by itself every SCROLL_TIME ms. The banner's list is padded
 * with a copy of its last item in front and of its first at the end, so the turn from the last
 * real page goes on to the copy and jumps back to the first.
 */
public class AutoScrollUtil {

    /** Time between two turns, ms (the "scrollTime" setting may change it). */
    public static int SCROLL_TIME = 4000;

    private static Handler handler;
    private static RoundCirclePageIndicator indicator;

    /**
     * Each turn reposts itself, so the loop lasts until destory runs or the pager has fewer than
     * two pages, which returns without reposting. With 5 pages (copy, 3 real, copy) and page 3
     * showing, next is 4, which meets count-1, so page 1 is shown instead.
     */
    private static final Runnable turn = new Runnable() {
        @Override
        public void run() {
            ViewPager pager = indicator == null ? null : indicator.getViewPager();
            PagerAdapter adapter = pager == null ? null : pager.getAdapter();
            if (adapter == null || adapter.getCount() < 2) {
                return;
            }
            int next = pager.getCurrentItem() + 1;
            if (next >= adapter.getCount() - 1) {
                // the end copy of the first page: show the first real page
                indicator.setCurrentItem(1);
            } else {
                indicator.setCurrentItem(next);
            }
            handler.postDelayed(this, SCROLL_TIME);
        }
    };

    public static void init(RoundCirclePageIndicator pageIndicator) {
        destory();
        indicator = pageIndicator;
        handler = new Handler(Looper.getMainLooper());
    }

    public static void start() {
        if (handler != null && indicator != null) {
            handler.removeCallbacks(turn);
            handler.postDelayed(turn, SCROLL_TIME);
        }
    }

    public static void destory() {
        if (handler != null) {
            handler.removeCallbacks(turn);
        }
        indicator = null;
    }
}
