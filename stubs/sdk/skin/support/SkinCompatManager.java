/*
 * Stand-in for skin-support's SkinCompatManager: set up once from the Application, keeps the
 * inflaters it is given (plain objects here, no view replacement) and the live skin-aware
 * activities, and tells them to re-apply colours when the skin changes. The skin itself is a set
 * of user colours kept in SharedPreferences (see SkinPreference, SkinCompatUserThemeManager).
 */
package skin.support;

import android.app.Application;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import skin.support.app.SkinCompatActivity;
import skin.support.app.SkinLayoutInflater;

public class SkinCompatManager {
    private static volatile SkinCompatManager sInstance;

    private final Context mAppContext;
    private final List<SkinLayoutInflater> mInflaters = new ArrayList<>();
    private final List<WeakReference<SkinCompatActivity>> mActivities = new ArrayList<>();
    private boolean mSkinStatusBarColorEnable = true;
    private boolean mSkinWindowBackgroundEnable = true;

    private SkinCompatManager(Context context) {
        mAppContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * This only creates the instance, while skin-support's withoutActivity also registers activity
     * lifecycle callbacks so that every activity is skinned; here only SkinCompatActivity
     * subclasses register themselves.
     */
    public static SkinCompatManager withoutActivity(Application application) {
        synchronized (SkinCompatManager.class) {
            if (sInstance == null) {
                sInstance = new SkinCompatManager(application);
            }
        }
        return sInstance;
    }

    /** Null until withoutActivity has run. */
    public static SkinCompatManager getInstance() {
        return sInstance;
    }

    public Context getContext() {
        return mAppContext;
    }

    public SkinCompatManager addInflater(SkinLayoutInflater inflater) {
        mInflaters.add(inflater);
        return this;
    }

    public SkinCompatManager setSkinStatusBarColorEnable(boolean enable) {
        mSkinStatusBarColorEnable = enable;
        return this;
    }

    public boolean isSkinStatusBarColorEnable() {
        return mSkinStatusBarColorEnable;
    }

    public SkinCompatManager setSkinWindowBackgroundEnable(boolean enable) {
        mSkinWindowBackgroundEnable = enable;
        return this;
    }

    public boolean isSkinWindowBackgroundEnable() {
        return mSkinWindowBackgroundEnable;
    }

    /** Loads the last chosen skin (the stored user colours) and re-applies it. */
    public void loadSkin() {
        skin.support.content.res.SkinCompatUserThemeManager.get().reload();
        notifyUpdateSkin();
    }

    public void addObserver(SkinCompatActivity activity) {
        synchronized (mActivities) {
            mActivities.add(new WeakReference<>(activity));
        }
    }

    public void deleteObserver(SkinCompatActivity activity) {
        synchronized (mActivities) {
            Iterator<WeakReference<SkinCompatActivity>> it = mActivities.iterator();
            while (it.hasNext()) {
                SkinCompatActivity a = it.next().get();
                if (a == null || a == activity) {
                    it.remove();
                }
            }
        }
    }

    /** Tells every live skin-aware activity to re-apply the skin colours. */
    public void notifyUpdateSkin() {
        List<SkinCompatActivity> live = new ArrayList<>();
        synchronized (mActivities) {
            for (WeakReference<SkinCompatActivity> ref : mActivities) {
                SkinCompatActivity a = ref.get();
                if (a != null) {
                    live.add(a);
                }
            }
        }
        for (SkinCompatActivity a : live) {
            a.updateSkin();
        }
    }
}
