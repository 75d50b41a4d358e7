/*
 * Stand-in for JShare's JShareInterface. Sharing is a host service: init only logs.
 */
package cn.jiguang.share.android.api;

import android.content.Context;
import android.util.Log;

public class JShareInterface {
    private static boolean sDebug;

    public static void setDebugMode(boolean debug) {
        sDebug = debug;
    }

    public static void init(Context context) {
        if (sDebug) {
            Log.d("JShareInterface", "init (no share service in this build)");
        }
    }
}
