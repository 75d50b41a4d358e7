/*
 * Holds app-wide settings as statics: mutable paging sizes, the update flag, message-file folders
 * fixed once when the class loads, and the upload-progress map that
 * SeuMobileUtil.uploadAlbumPicture fills and screens read. The lazily made instance only serves
 * getAppDirectory. Validate-code keys are built here and are read and written through
 * PreferenceUtil's cache-user store.
 */
package com.minonix.iportal.util;

import android.content.Context;

import com.minonix.iportal.db.app.MicroApp;

import java.util.HashMap;
import java.util.Map;

/**
 * App-wide settings: page sizes, folders of the message files, upload progress and the
 * per-app validate codes.
 */
public class SettingManager {

    public static int PageSize = 10;
    public static int rowCount = 10;
    /** Set when a newer client version is known. */
    public static boolean isHasUpdate;
    /** Persistent pref key: when the app last went to the background (ms). */
    public static final String getAppVisit = "getAppVisit";

    public static final String DIALOG_VOICE_PATH = FileUtil.getDirectory("/dialog/voice");
    public static final String DIALOG_IMAGE_PATH = FileUtil.getDirectory("/dialog/image");
    public static final String DIALOG_FILE_PATH = FileUtil.getDirectory("/dialog/file");
    /** Saved pictures and other files, no trailing "/". */
    public static final String DIALOG_OTHER_APK_PATH = FileUtil.getDirectory("/dialog/other");
    /** Downloaded client packages, with a trailing "/". */
    public static final String DIALOG_APK_PATH = FileUtil.getDirectory("/apk") + "/";

    /** Upload progress in percent by chat or photo id. */
    public static final Map<String, Integer> FILE_PROCESS = new HashMap<>();

    private static SettingManager instance;

    public static synchronized SettingManager getSettingsManager(Context context) {
        if (instance == null) {
            instance = new SettingManager();
        }
        return instance;
    }

    /** Folder of a local html app (its pages are under "/www"). */
    public String getAppDirectory(long orginAppId) {
        // Example: app id 42 gives FileUtil.getDirectory("/apps/42").
        return FileUtil.getDirectory("/apps/" + orginAppId);
    }

    /** Whether a validate code of the app is stored for the current user. */
    public static boolean containsValidCode(Context context, MicroApp app) {
        // Only presence is checked; the fetch time stored under validCodeTimeKey is not consulted,
        // so an old code still counts.
        return PreferenceUtil.getInstance(context).queryCacheUserString(validCodeKey(app)).length() > 0;
    }

    // cache-user pref keys of an app's validate code and the time it was fetched

    static String validCodeKey(MicroApp app) {
        // Package-private so SeuMobileUtil can store and read the code. App id 7 gives
        // "validCode_7", which keeps each app's code apart.
        return "validCode_" + app.getAppId();
    }

    static String validCodeTimeKey(MicroApp app) {
        return "validCodeTime_" + app.getAppId();
    }
}
