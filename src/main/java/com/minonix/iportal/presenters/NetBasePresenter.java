/*
 * Holds the view and context a presenter works with: attachView sets both, detachView clears only
 * the view, and isViewAttached reports whether a view is set.
 */
package com.minonix.iportal.presenters;

import android.content.Context;

/**
 * Base of the screens' presenters: holds the attached view and its context while the screen lives.
 */
public class NetBasePresenter<V> {
    protected V mView;
    protected Context mContext;

    /** The view is taken as Object: plain activities attach themselves without a cast. */
    @SuppressWarnings("unchecked")
    public void attachView(Object view, Context context) {
        // The cast is unchecked, so a view of the wrong type fails only later, where mView is used
        // as V.
        mView = (V) view;
        mContext = context;
    }

    public void detachView() {
        mView = null;
    }

    public boolean isViewAttached() {
        return mView != null;
    }
}
