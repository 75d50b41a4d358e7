/*
 * SkinSegmentTabLayout calls one of these per tap, passing the tab's zero-based index.
 */
package com.minonix.iportal.util.comTabView;

/**
 * Taps on the tabs of a tab strip: a tab other than the current one, or the current one again.
 */
public interface OnTabSelectListener {

    void onTabSelect(int position);

    void onTabReselect(int position);
}
