/*
 * A single static helper with no state of its own.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where the app keeps its cached files.
 */
public class StorageUtils {

    /** The app's cache folder on external storage when mounted, else the internal one. */
    public static File getCacheDirectory(Context context) {
        File dir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = context.getExternalCacheDir();
        }
        // getExternalCacheDir can return null even while storage reports mounted; this fallback
        // covers that case as well as unmounted storage.
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir;
    }
}
