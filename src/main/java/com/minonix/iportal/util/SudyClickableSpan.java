/*
 * Only the drawing changes here. Each subclass still supplies onClick, and taps reach it only in a
 * text view with a link movement method.
 */
package com.minonix.iportal.util;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * A link span in the link colour, without underline; subclasses say what a tap does.
 */
public abstract class SudyClickableSpan extends ClickableSpan {

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(ds.linkColor);
        ds.setUnderlineText(false);
    }
}
