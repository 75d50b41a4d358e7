/*
 * Tints a drawable with one colour for every state.
 */
package com.minonix.iportal.util;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Drawable tinting.
 */
public class SkxDrawableHelper {

    /** A copy of the drawable tinted with the colour (the original stays as it was). */
    public static Drawable tintDrawable(Drawable drawable, int color) {
        // mutate() gives this instance its own state, so the tint does not reach other drawables
        // loaded from the same resource.
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTintList(wrapped, ColorStateList.valueOf(color));
        return wrapped;
    }
}
