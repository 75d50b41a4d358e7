/*
 * Serves a fixed list of ready-made views as the pages of a ViewPager. Each view is attached when
 * the pager asks for it and detached when the pager drops it, and the view itself is the page key.
 */
package com.minonix.iportal.customized;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * The pages of the home's app tabs card (TargetType 201), one view each, titled by the titles
 * list in the same order.
 */
public class SeuFourTabViewpagerAdapter extends PagerAdapter {

    private final List<View> pages;
    private final List<String> titles;

    public SeuFourTabViewpagerAdapter(List<View> pages, List<String> titles) {
        this.pages = pages;
        this.titles = titles;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A missing title gives an empty tab label; e.g. three pages with two titles leave the
        // third tab untitled.
        return position < titles.size() ? titles.get(position) : "";
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = pages.get(position);
        // A view can have only one parent, so a view still attached elsewhere is detached before
        // it is added; adding it directly would throw.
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
        // POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, so a changed
        // pages list is picked up.
        return POSITION_NONE;
    }
}
