/*
 * Stand-in for skin-support's SkinCompatUserThemeManager: user-defined colours that replace colour
 * resources. addColorState collects "#rrggbb" values by resource entry name; apply() stores them
 * in SharedPreferences "skin_support" (keys "color_<entryName>"), makes them what
 * SkinCompatResources.getColor returns, and tells live skin-aware activities to update.
 */
package skin.support.content.res;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;

import skin.support.SkinCompatManager;

public class SkinCompatUserThemeManager {
    static final String PREFS_NAME = "skin_support";
    private static final String COLOR_KEY_PREFIX = "color_";

    private static final SkinCompatUserThemeManager INSTANCE = new SkinCompatUserThemeManager();

    /** Applied colours, by resource entry name. */
    private final Map<String, Integer> mColors = new HashMap<>();
    /** Added but not yet applied colours, by resource entry name. */
    private final Map<String, String> mPending = new HashMap<>();
    private boolean mLoaded;

    public static SkinCompatUserThemeManager get() {
        return INSTANCE;
    }

    public void addColorState(int colorRes, String colorDefault) {
        Context context = context();
        if (context == null || colorDefault == null) {
            return;
        }
        synchronized (this) {
            mPending.put(context.getResources().getResourceEntryName(colorRes), colorDefault);
        }
    }

    public void apply() {
        Context context = context();
        synchronized (this) {
            ensureLoaded();
            SharedPreferences.Editor editor = context == null ? null : prefs(context).edit();
            for (Map.Entry<String, String> e : mPending.entrySet()) {
                mColors.put(e.getKey(), Color.parseColor(e.getValue()));
                if (editor != null) {
                    editor.putString(COLOR_KEY_PREFIX + e.getKey(), e.getValue());
                }
            }
            if (editor != null) {
                editor.apply();
            }
            mPending.clear();
        }
        SkinCompatManager manager = SkinCompatManager.getInstance();
        if (manager != null) {
            manager.notifyUpdateSkin();
        }
    }

    /** The user colour for this colour resource, or null when it has none. */
    Integer getColor(Context context, int colorRes) {
        synchronized (this) {
            ensureLoaded();
            if (mColors.isEmpty()) {
                return null;
            }
            try {
                return mColors.get(context.getResources().getResourceEntryName(colorRes));
            } catch (android.content.res.Resources.NotFoundException e) {
                return null;
            }
        }
    }

    /** Re-reads the stored colours (SkinCompatManager.loadSkin). */
    public synchronized void reload() {
        mLoaded = false;
        ensureLoaded();
    }

    private void ensureLoaded() {
        Context context = context();
        if (mLoaded || context == null) {
            return;
        }
        mLoaded = true;
        mColors.clear();
        for (Map.Entry<String, ?> e : prefs(context).getAll().entrySet()) {
            if (e.getKey().startsWith(COLOR_KEY_PREFIX) && e.getValue() instanceof String) {
                try {
                    mColors.put(e.getKey().substring(COLOR_KEY_PREFIX.length()),
                            Color.parseColor((String) e.getValue()));
                } catch (IllegalArgumentException ignored) {
                    // a stored value that is not a colour is skipped
                }
            }
        }
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static Context context() {
        SkinCompatManager manager = SkinCompatManager.getInstance();
        return manager == null ? null : manager.getContext();
    }
}
