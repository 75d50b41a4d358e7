/*
 * Thin wrappers over android.util.Log with a default tag, plus a persisted debug flag and a check
 * of the crash folder.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * Logging, the debug-mode switch and whether crash logs wait to be sent.
 */
public class SeuLogUtil {

    private static final String TAG = "iPortal";
    private static final String LOG_DEBUG_KEY = "LOG_DEBUG";

    public static void error(Throwable e) {
        Log.e(TAG, Log.getStackTraceString(e));
    }

    public static void error(String tag, String msg) {
        // A null tag falls back to the shared tag. String.valueOf turns a null message into the
        // text "null", so Log never gets null.
        Log.e(tag == null ? TAG : tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag == null ? TAG : tag, String.valueOf(msg));
    }

    /** The debug mode switched on in "about us". */
    public static boolean isLogDebug(Context context) {
        return PreferenceUtil.getInstance(context).queryPersistSysBoolean(LOG_DEBUG_KEY);
    }

    public static void setLogDebug(Context context, boolean on) {
        PreferenceUtil.getInstance(context).savePersistSys(LOG_DEBUG_KEY, on);
    }

    /** True when CrashHandler left files that were not sent yet. */
    public static boolean checkHasErrorLog() {
        File[] files = new File(FileUtil.PERSONAL_PATH + "/crash/").listFiles();
        // listFiles gives null when the folder is missing or cannot be listed, which counts as no
        // logs.
        return files != null && files.length > 0;
    }
}
