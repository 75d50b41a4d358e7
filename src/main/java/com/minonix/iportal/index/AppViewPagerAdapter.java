/*
 * A pager adapter over a caller-owned list of ready-made views: each page is the view at its
 * index, added to the pager when shown and removed when dropped.
 */
package com.minonix.iportal.index;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * Pages of a home card's pager, one view each (the views list may change before a notify).
 */
public class AppViewPagerAdapter extends PagerAdapter {

    private final List<View> views;

    public AppViewPagerAdapter(List<View> views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = views.get(position);
        // A view can have only one parent, so one still attached elsewhere is detached first;
        // adding it while attached would throw IllegalStateException.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Always POSITION_NONE, so after notifyDataSetChanged every page is destroyed and rebuilt
        // from the current list.
        return POSITION_NONE;
    }
}
