/*
 * A ViewPager subclass that only passes its two standard constructors through, so it behaves
 * exactly like ViewPager.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of a news column's top pictures (the carousel row of the article list).
 */
public class NewsViewPager extends ViewPager {

    public NewsViewPager(Context context) {
        super(context);
    }

    public NewsViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
