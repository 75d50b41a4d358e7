/*
 * Stand-in for PictureSelector v2's SdkVersionUtils.
 */
package com.luck.picture.lib.tools;

import android.os.Build;

public class SdkVersionUtils {
    /** Android Q (10) or later. */
    public static boolean checkedAndroid_Q() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
