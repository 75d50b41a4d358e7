/*
 * Stand-in for skin-support's SkinCompatResources: a colour resource read through the skin, that
 * is the user colour applied with SkinCompatUserThemeManager when there is one, else the app's own.
 */
package skin.support.content.res;

import android.content.Context;

import androidx.core.content.ContextCompat;

public class SkinCompatResources {

    /**
     * Only user colours override here, while skin-support also reads colours from a loaded skin
     * package.
     */
    public static int getColor(Context context, int resId) {
        Integer userColor = SkinCompatUserThemeManager.get().getColor(context, resId);
        if (userColor != null) {
            return userColor;
        }
        return ContextCompat.getColor(context, resId);
    }
}
