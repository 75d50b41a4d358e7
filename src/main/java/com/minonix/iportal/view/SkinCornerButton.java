/*
 * A SkinCornerTextView whose defaults give a primaryColor fill and white text, centred, clickable
 * and focusable. The two default hooks are called from the superclass constructor, so they return
 * constants and read no fields. Pressing lowers the alpha to 0.8 and releasing restores it, and
 * accessibility services are told it is a Button.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import com.minonix.iportal.R;

/**
 * A button on a rounded box filled with the skin's main colour (primaryColor, read through the
 * skin) and white text, unless the layout says otherwise (attributes of SkinCornerTextView);
 * setNormalColor changes the fill. Pressed, it shows a little faded.
 */
public class SkinCornerButton extends SkinCornerTextView {

    public SkinCornerButton(Context context) {
        // Takes the same path as the two-argument constructor, with no layout attributes.
        this(context, null);
    }

    public SkinCornerButton(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.textViewStyle);
        setGravity(Gravity.CENTER);
        setClickable(true);
        setFocusable(true);
    }

    @Override
    int defaultNormalColor() {
        return R.color.primaryColor;
    }

    @Override
    int defaultTextColor() {
        return R.color.white;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // drawableStateChanged runs on every change of the press state, so the alpha follows the
        // finger.
        setAlpha(isPressed() ? 0.8f : 1f);
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        return android.widget.Button.class.getName();
    }
}
