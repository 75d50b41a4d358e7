/*
 * Holds static helpers that run one-off animations on a view.
 */
package com.minonix.iportal.util;

import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * Small view animations.
 */
public class AnimationUtil {

    /** Shakes the view left and right, e.g. under a wrong gesture. */
    public static void shakeForLeftRight(View view) {
        // With the cycle interpolator the 0 to 10 pixel move becomes five sine swings between -10
        // and +10 pixels over 500 ms, ending back at the start.
        TranslateAnimation shake = new TranslateAnimation(0, 10, 0, 0);
        shake.setInterpolator(new CycleInterpolator(5));
        shake.setDuration(500);
        view.startAnimation(shake);
    }
}
