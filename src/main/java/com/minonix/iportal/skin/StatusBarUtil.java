/*
 * Sets the status bar's background colour and the tone of its icons through window flags. The
 * colour calls do nothing before Android 5 and the tone calls nothing before Android 6. setColor
 * with an alpha darkens the given colour itself rather than laying anything over the bar.
 */
package com.minonix.iportal.skin;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status bar colour and icon tone through the window.
 */
public class StatusBarUtil {

    /** Alpha of the dark veil over a translucent bar. */
    private static final int TRANSLUCENT_ALPHA = 112;

    public static void setColor(Activity activity, int color) {
        setColor(activity, color, 0);
    }

    /**
     * Colours the status bar; alpha (0-255) darkens the colour with black, 0 keeps it as it is.
     */
    public static void setColor(Activity activity, int color, int alpha) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = activity.getWindow();
        // The translucent flag must be cleared and the bar-background flag set, or
        // setStatusBarColor has no effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(darken(color, alpha));
    }

    /** A see-through dark bar. */
    public static void setTranslucent(Activity activity) {
        // Black at alpha 112 of 255 goes through setColor with no extra darkening.
        setColor(activity, Color.argb(TRANSLUCENT_ALPHA, 0, 0, 0));
    }

    /** Dark icons and text, for a light bar. */
    public static void setLightMode(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = activity.getWindow().getDecorView();
            // ORed into the current flags so the decor view's other system UI flags are kept;
            // setDarkMode clears only this bit.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /** Light icons and text, for a dark bar. */
    public static void setDarkMode(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = activity.getWindow().getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    private static int darken(int color, int alpha) {
        if (alpha <= 0) {
            return color;
        }
        // keep is the share of each colour channel that is left. Alpha 51 gives 1 - 51/255 = 0.8,
        // so red 200 becomes 160. An alpha over 255 is capped, which turns the colour black. The
        // colour's own alpha is kept.
        float keep = 1 - Math.min(alpha, 255) / 255f;
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * keep),
                (int) (Color.green(color) * keep), (int) (Color.blue(color) * keep));
    }
}
