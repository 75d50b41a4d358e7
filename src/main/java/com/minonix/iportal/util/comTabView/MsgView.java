/*
 * Styles itself in the constructor only; callers set the text.
 */
package com.minonix.iportal.util.comTabView;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A round red badge with a count (UnreadMsgUtils fills it).
 */
public class MsgView extends AppCompatTextView {

    public MsgView(Context context) {
        this(context, null);
    }

    public MsgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        // The size is 10 in sp, the default unit.
        setTextSize(10);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        // A radius of 100 px exceeds half of a small badge's height, so the ends are fully round:
        // a circle for one digit, a pill for more.
        background.setCornerRadius(100);
        background.setColor(Color.parseColor("#F44336"));
        setBackground(background);
    }
}
