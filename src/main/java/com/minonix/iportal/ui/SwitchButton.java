/*
 * Extends the switch so a caller can change its checked state without the checked-change listener
 * firing, by keeping its own reference to that listener.
 */
package com.minonix.iportal.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

/**
 * An on/off switch whose state can also be set without telling the listener (for values read
 * back from the server).
 */
public class SwitchButton extends SwitchCompat {

    /**
     * Kept so setCheckedNoEvent can reattach the same listener after detaching it.
     */
    private OnCheckedChangeListener listener;

    public SwitchButton(Context context) {
        super(context);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
        super.setOnCheckedChangeListener(listener);
    }

    public void setCheckedNoEvent(boolean checked) {
        // Detach, set and reattach must run in this order: with the listener attached, setChecked
        // would call it.
        super.setOnCheckedChangeListener(null);
        setChecked(checked);
        super.setOnCheckedChangeListener(listener);
    }
}
