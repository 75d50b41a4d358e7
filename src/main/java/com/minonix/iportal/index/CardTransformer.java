/*
 * Scales and fades each page linearly with its distance from the centre.
 */
package com.minonix.iportal.index;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

/**
 * The banner as a row of cards: the page in the middle full size, its neighbours smaller and
 * paler.
 */
public class CardTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.6f;

    @Override
    public void transformPage(@NonNull View page, float position) {
        // Distance is capped at 1, so farther pages stay at the minimum; e.g. position 0.5 gives
        // scale 0.925 and alpha 0.8, while ±1 or beyond gives 0.85 and 0.6.
        float distance = Math.min(1f, Math.abs(position));
        float scale = 1f - (1f - MIN_SCALE) * distance;
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(1f - (1f - MIN_ALPHA) * distance);
    }
}
