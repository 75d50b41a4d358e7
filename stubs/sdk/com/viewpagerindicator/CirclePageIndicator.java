/*
 * Stand-in for viewpagerindicator's CirclePageIndicator: the served 2.4.1.1 follows the support
 * library's ViewPager, the app's pagers are androidx ones. Dots under the pager, the current
 * page's dot filled (as RoundCirclePageIndicator). The build leaves the served class out.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class CirclePageIndicator extends RoundCirclePageIndicator {

    public CirclePageIndicator(Context context) {
        super(context);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The library's CirclePageIndicator throws IllegalStateException when the pager has no
     * adapter; this one accepts it and draws no dots.
     */
    public void setViewPager(ViewPager viewPager) {
        setViewPager(viewPager, viewPager.getCurrentItem());
    }
}
