/*
 * setTabData builds one TextView per title, resets the selection to the first tab and styles
 * everything through applySkin. applySkin redraws the frame and every tab from current and the
 * skin's primary colour. Taps and setCurrentTab change current. applySkin is also the skin
 * library's refresh hook, so the colours follow a skin change.
 */
package com.minonix.iportal.util.comTabView;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.ui.common.UICommonUtil;

import skin.support.content.res.SkinCompatResources;
import skin.support.widget.SkinCompatSupportable;

/**
 * A segmented tab bar: the titles side by side in one rounded frame, the selected one filled with
 * the skin's main colour. A tap selects a tab and tells the listener.
 */
public class SkinSegmentTabLayout extends LinearLayout implements SkinCompatSupportable {
    private OnTabSelectListener listener;
    /**
     * Zero-based index of the highlighted tab; it is not range-checked.
     */
    private int current;

    public SkinSegmentTabLayout(Context context) {
        this(context, null);
    }

    public SkinSegmentTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setTabData(String[] titles) {
        removeAllViews();
        for (int i = 0; i < titles.length; i++) {
            final int index = i;
            TextView tab = new TextView(getContext());
            tab.setText(titles[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            int pad = UICommonUtil.dp2px(getContext(), 14);
            tab.setPadding(pad, 0, pad, 0);
            tab.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the highlighted tab only reports a reselect, and nothing is
                    // restyled.
                    if (index == current) {
                        if (listener != null) {
                            listener.onTabReselect(index);
                        }
                        return;
                    }
                    // Restyles before notifying, so the listener already sees the new tab as
                    // current.
                    setCurrentTab(index);
                    if (listener != null) {
                        listener.onTabSelect(index);
                    }
                }
            });
            addView(tab);
        }
        // Any earlier selection is dropped when the titles are replaced.
        current = 0;
        applySkin();
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Does not notify the listener, and an index outside the tabs leaves none highlighted.
     */
    public void setCurrentTab(int index) {
        current = index;
        applySkin();
    }

    public int getCurrentTab() {
        return current;
    }

    @Override
    public void applySkin() {
        int color = SkinCompatResources.getColor(getContext(), R.color.primaryColor);
        GradientDrawable frame = new GradientDrawable();
        frame.setCornerRadius(UICommonUtil.dp2px(getContext(), 4));
        frame.setStroke(UICommonUtil.dp2px(getContext(), 1), color);
        setBackground(frame);
        for (int i = 0; i < getChildCount(); i++) {
            // Assumes every child is a TextView from setTabData; any other child view would throw
            // ClassCastException here.
            TextView tab = (TextView) getChildAt(i);
            tab.setBackgroundColor(i == current ? color : Color.TRANSPARENT);
            tab.setTextColor(i == current ? Color.WHITE : color);
        }
    }
}
