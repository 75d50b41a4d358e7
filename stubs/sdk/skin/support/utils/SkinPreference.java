/*
 * Stand-in for skin-support's SkinPreference: the chosen skin's name (here a "#rrggbb" colour or
 * "" for the default skin), kept in SharedPreferences "skin_support" under "skin_name". Written at
 * once by setSkinName. Before SkinCompatManager.withoutActivity has run it is kept in memory.
 */
package skin.support.utils;

import android.content.Context;

import skin.support.SkinCompatManager;

public class SkinPreference {
    private static final String PREFS_NAME = "skin_support";
    private static final String KEY_SKIN_NAME = "skin_name";

    private static final SkinPreference INSTANCE = new SkinPreference();

    private String mSkinName = "";

    public static SkinPreference getInstance() {
        return INSTANCE;
    }

    /**
     * The library's SkinPreference only fills an editor here and stores nothing until
     * commitEditor() is called; this setter needs no such second call.
     */
    public SkinPreference setSkinName(String skinName) {
        mSkinName = skinName == null ? "" : skinName;
        Context context = context();
        if (context != null) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString(KEY_SKIN_NAME, mSkinName).apply();
        }
        return this;
    }

    public String getSkinName() {
        Context context = context();
        if (context != null) {
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getString(KEY_SKIN_NAME, mSkinName);
        }
        return mSkinName;
    }

    private static Context context() {
        SkinCompatManager manager = SkinCompatManager.getInstance();
        return manager == null ? null : manager.getContext();
    }
}
