/*
 * Wraps three SharedPreferences files behind save and query pairs for persistent and cache values,
 * either app-wide or per user. Per-user entries live in the same files and differ only by a prefix
 * from the current user id, so what is read depends on who is logged in at the time of the call.
 * Writes use apply and finish asynchronously. Reads go through getAll and convert whatever type
 * was stored, so a value saved as one type can be read as another.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings in two kinds of SharedPreferences files: persistent ("persist_sys", survives logout)
 * and cache ("cache_sys" for the app, "cache_user" per user; both may be cleared at any time).
 * "User" values are kept under keys prefixed with the current user's id. String queries never
 * return null: a missing value reads as "".
 */
public class PreferenceUtil {

    private static final String PERSIST_SYS = "persist_sys";
    private static final String CACHE_SYS = "cache_sys";
    private static final String CACHE_USER = "cache_user";

    /** False once another process (the push receiver) may write the files too. */
    public static boolean isDefault = true;
    /**
     * Set by setMainProccess; together with isDefault it picks the file mode in prefs.
     */
    private static boolean mainProcess;
    private static PreferenceUtil instance;

    private final Context context;

    private PreferenceUtil(Context context) {
        this.context = context;
    }

    public static synchronized PreferenceUtil getInstance(Context context) {
        // A context whose getApplicationContext is null is used as is.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // one per application
        if (instance == null || instance.context != app) {
            instance = new PreferenceUtil(app);
        }
        return instance;
    }

    /** Marks this process as one of the app's (every process sets it at start). */
    public static void setMainProccess(boolean isMain) {
        mainProcess = isMain;
    }

    @SuppressWarnings("deprecation")
    private SharedPreferences prefs(String name) {
        // values written by another process are re-read when the files are shared
        int mode = mainProcess && isDefault ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS;
        // The file is fetched on every call, so a change to mainProcess or isDefault applies from
        // the next read or write.
        return context.getSharedPreferences(name, mode);
    }

    private static String userKey(String key) {
        // User id "42" with key "theme" gives "42_theme"; the prefix is read on every call, so it
        // follows the user logged in at that moment.
        return SeuMobileUtil.getCurrentUserId() + "_" + key;
    }

    // ---- persistent, app wide

    public void savePersistSys(String key, boolean value) {
        prefs(PERSIST_SYS).edit().putBoolean(key, value).apply();
    }

    public void savePersistSys(String key, long value) {
        prefs(PERSIST_SYS).edit().putLong(key, value).apply();
    }

    public void savePersistSys(String key, int value) {
        prefs(PERSIST_SYS).edit().putInt(key, value).apply();
    }

    /** A null value removes the key. */
    public void savePersistSys(String key, String value) {
        // Removing the key makes a later query return "".
        if (value == null) {
            prefs(PERSIST_SYS).edit().remove(key).apply();
        } else {
            prefs(PERSIST_SYS).edit().putString(key, value).apply();
        }
    }

    public String queryPersistSysString(String key) {
        return getString(prefs(PERSIST_SYS), key, "");
    }

    public boolean queryPersistSysBoolean(String key) {
        return getBoolean(prefs(PERSIST_SYS), key);
    }

    public long queryPersistSysLong(String key) {
        return getLong(prefs(PERSIST_SYS), key);
    }

    /** Same store as savePersistSys(String, String). */
    public void savePersistSysHasDef(String key, String value) {
        // Uses the same key space, so a value saved here is also read by queryPersistSysString.
        savePersistSys(key, value);
    }

    public String queryPersistSysHasDefString(String key) {
        return queryPersistSysHasDefString(key, "");
    }

    public String queryPersistSysHasDefString(String key, String def) {
        // def is returned only when the key is absent; a stored "" stays "".
        return getString(prefs(PERSIST_SYS), key, def);
    }

    /** A persistent flag of the current user. */
    public void savePersistSysHasUser(String key, boolean value) {
        // Kept in the persistent file, so clearCacheUser and clearCacheSys leave it in place.
        savePersistSys(userKey(key), value);
    }

    // ---- persistent, per user

    public void savePersistUser(String key, String value) {
        savePersistSys(userKey(key), value);
    }

    public String queryPersistUserString(String key) {
        return queryPersistSysString(userKey(key));
    }

    // ---- cache, app wide

    public void saveCacheSys(String key, boolean value) {
        prefs(CACHE_SYS).edit().putBoolean(key, value).apply();
    }

    public void saveCacheSys(String key, long value) {
        prefs(CACHE_SYS).edit().putLong(key, value).apply();
    }

    public boolean queryCacheSysBoolean(String key) {
        return getBoolean(prefs(CACHE_SYS), key);
    }

    public long queryCacheSysLong(String key) {
        return getLong(prefs(CACHE_SYS), key);
    }

    public void clearCacheSys() {
        prefs(CACHE_SYS).edit().clear().apply();
    }

    // ---- cache, per user

    public void saveCacheUser(String key, long value) {
        prefs(CACHE_USER).edit().putLong(userKey(key), value).apply();
    }

    public void saveCacheUser(String key, String value) {
        if (value == null) {
            prefs(CACHE_USER).edit().remove(userKey(key)).apply();
        } else {
            prefs(CACHE_USER).edit().putString(userKey(key), value).apply();
        }
    }

    public long queryCacheUserLong(String key) {
        return getLong(prefs(CACHE_USER), userKey(key));
    }

    public String queryCacheUserString(String key) {
        return getString(prefs(CACHE_USER), userKey(key), "");
    }

    public void clearCacheUser() {
        // Clears every user's entries, not only the current user's, because all users share this
        // file.
        prefs(CACHE_USER).edit().clear().apply();
    }

    // ---- typed reads that tolerate a value saved with another type

    private static String getString(SharedPreferences sp, String key, String def) {
        // Reading from getAll avoids the ClassCastException that the typed getters throw for a
        // value saved as another type; a stored long 5 reads as "5".
        Object value = sp.getAll().get(key);
        return value == null ? def : String.valueOf(value);
    }

    private static boolean getBoolean(SharedPreferences sp, String key) {
        Object value = sp.getAll().get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Only the exact text "true" counts; "TRUE", "1" or a number give false.
        return value != null && "true".equals(value.toString());
    }

    private static long getLong(SharedPreferences sp, String key) {
        Object value = sp.getAll().get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value != null) {
            try {
                // A stored string "123" gives 123, while "1.5" or "abc" as text gives 0; a stored
                // float 1.5 took the Number branch above and gave 1.
                return Long.parseLong(value.toString());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }
}
