/*
 * Builds the update strip in code: a tip text that takes the free width, with two text buttons on
 * its right. setState switches between asking and updating. The update button's wrapper moves the
 * strip to the updating state itself before running the caller's listener.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The strip over a home card whose app has a newer version: state 0 asks ("有新版本" with
 * 更新 / 取消), state 1 tells that it is updating.
 */
public class ItemIndexUpdateLayout extends LinearLayout {

    private final TextView tip;
    private final TextView update;
    private final TextView cancel;

    public ItemIndexUpdateLayout(Context context) {
        this(context, null);
    }

    public ItemIndexUpdateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.parseColor("#FFF8E1"));
        // 8 dp in pixels, truncated to an int; the vertical padding is half of it.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad / 2, pad, pad / 2);
        tip = new TextView(context);
        tip.setTextColor(Color.parseColor("#666666"));
        // Width 0 with weight 1 lets the tip fill whatever the buttons leave.
        addView(tip, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        update = button(context, "更新");
        cancel = button(context, "取消");
        // Starts in the asking state, with both buttons shown.
        setState(0);
    }

    private TextView button(Context context, String text) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextColor(Color.parseColor("#1E88E5"));
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        button.setPadding(pad, 0, pad, 0);
        addView(button);
        return button;
    }

    public void setState(int state) {
        // Any state other than 1 is treated as 0.
        if (state == 1) {
            tip.setText("正在更新…");
            update.setVisibility(View.GONE);
            cancel.setVisibility(View.GONE);
        } else {
            tip.setText("有新版本");
            update.setVisibility(View.VISIBLE);
            cancel.setVisibility(View.VISIBLE);
        }
    }

    public void setUpdateListener(OnClickListener listener) {
        // The listener must not be null: it is called on every tap, after the strip has already
        // switched to state 1 and hidden both buttons.
        update.setOnClickListener(v -> {
            setState(1);
            listener.onClick(v);
        });
    }

    public void setCancelListener(OnClickListener listener) {
        cancel.setOnClickListener(listener);
    }
}
