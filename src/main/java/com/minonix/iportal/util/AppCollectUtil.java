/*
 * openApp is the common path for catalogue apps (open) and installed apps (openAppMethod). Web and
 * local-HTML apps go to WebAppActivity: in place through its static page fields and an event, or
 * by starting it with the app as an extra. Native apps are launched by package, and failures go to
 * the optional AppOpenListener. The static methods read and write the current user's collect rows,
 * joined with the app cache table.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.WebAppActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.DBQueryUtil;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.CollectApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.event.InitHtmlViewEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens an app by its type. URL and local-HTML apps open in WebAppActivity: from another screen
 * it is started with the app; in WebAppActivity the app's page settings are set and
 * InitHtmlViewEvent("1") makes it load the page. Native apps are started by their package.
 */
public class AppCollectUtil {
    // true from starting WebAppActivity for an app until it is up (it sets this back)
    public static boolean isOpening = false;

    /**
     * The context decides how an app opens: WebAppActivity reloads in place, any other Activity
     * starts it normally, and a non-Activity context needs a new task.
     */
    private final Context context;
    private AppOpenListener openListener;

    private AppCollectUtil(Context context) {
        this.context = context;
    }

    /**
     * A new instance per call; the open listener belongs to that instance.
     */
    public static AppCollectUtil getInstance(Context context) {
        return new AppCollectUtil(context);
    }

    public AppCollectUtil setOpenListener(AppOpenListener openListener) {
        this.openListener = openListener;
        return this;
    }

    /** Opens an app of the app centre. */
    public void open(CacheApp app) {
        // A CacheApp is passed where a MicroApp is expected; the extra is named "app" here and
        // "microapp" for installed apps.
        openApp(app, "app", false);
    }

    /** Opens an app the user installed; a native one removed from the phone counts as deleted. */
    public void openAppMethod(MicroApp app) {
        openApp(app, "microapp", true);
    }

    private void openApp(MicroApp app, String extra, boolean installed) {
        int type = app.getType();
        if (type == MicroApp.AppType_URL || type == MicroApp.AppType_LocalHtml) {
            if (context instanceof WebAppActivity) {
                setPage(app);
                // The static fields are set before the event is posted, so the reload reads the
                // new app's settings.
                EventBus.getDefault().post(new InitHtmlViewEvent("1"));
            } else if (!isOpening) {
                isOpening = true;
                Intent intent = new Intent(context, WebAppActivity.class);
                intent.putExtra(extra, app);
                // Starting an activity from a non-Activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                if (!(context instanceof android.app.Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            }
        } else if (type == MicroApp.AppType_NativeApk || type == MicroApp.AppType_PreApk) {
            openNative(app, installed);
        } else {
            // Any other type is reported as an open failure.
            failed();
        }
    }

    // the page settings WebAppActivity reads when it loads the app
    private static void setPage(MicroApp app) {
        JSONObject setting;
        try {
            // A missing or unparsable appSetting gives an empty object, so every field below takes
            // its default: "0" for the display flags, empty strings for the rest.
            setting = new JSONObject(app.getAppSetting() == null ? "{}" : app.getAppSetting());
        } catch (Exception e) {
            SeuLogUtil.error(e);
            setting = new JSONObject();
        }
        WebAppActivity.AppUrl = app.getInstallUrl();
        WebAppActivity.Title = app.getAppName();
        WebAppActivity.APP_ID = String.valueOf(app.getAppId());
        WebAppActivity.RightButtonType = setting.optString("rightButtonType");
        WebAppActivity.NavBarColor = setting.optString("navBarColor");
        WebAppActivity.AppDisplayBar = setting.optString("appDisplayBar", "0");
        WebAppActivity.HideStatusBar = setting.optString("hideStatusBar", "0");
        WebAppActivity.HideBackButton = setting.optString("hideBackButton", "0");
        WebAppActivity.HideCloseButton = setting.optString("hideCloseButton", "0");
        WebAppActivity.Orientation = setting.optString("orientation");
    }

    // native apps: installUrl holds the package name
    private void openNative(MicroApp app, boolean installed) {
        // installUrl wins when it is non-empty, otherwise packageName; with both missing there is
        // no intent.
        String packageName = app.getInstallUrl() != null && app.getInstallUrl().length() > 0
                ? app.getInstallUrl() : app.getPackageName();
        PackageManager pm = context.getPackageManager();
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity.
        Intent intent = packageName == null ? null : pm.getLaunchIntentForPackage(packageName);
        if (intent == null) {
            // Only an installed app with a listener is reported as deleted; a catalogue app, or
            // one without a listener, goes to failed.
            if (installed && openListener != null) {
                openListener.onDelete();
            } else {
                failed();
            }
            return;
        }
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private void failed() {
        if (openListener != null) {
            openListener.onOpenFailure();
        }
    }

    /** The current user's collected apps of the app centre, in the order collected. */
    public static List<CacheApp> listCollect() {
        // The inner join keeps only collected apps whose row still exists in t_m_cacheapp; the
        // order is the collect rows' sort.
        return DBQueryUtil.list("select a.* from t_m_cacheapp a join t_m_collectapp c on c.appId = a.appId"
                + " where c.userId = ? order by c.sort", CacheApp.class,
                String.valueOf(SeuMobileUtil.getCurrentUserId()));
    }

    /** The first max of the user's collected apps. */
    public static List<CacheApp> listCollect(int max) {
        List<CacheApp> apps = listCollect();
        // The sublist is copied so the result does not depend on the full list; 10 collected apps
        // with max 8 give the first 8, and shorter lists are returned as they are.
        return apps.size() > max ? new ArrayList<>(apps.subList(0, max)) : apps;
    }

    /** Adds an app (already in t_m_cacheapp) to the current user's collected apps, last. */
    public static void save(CacheApp app) {
        try {
            Dao<CollectApp, Long> dao = DBHelper.getInstance(SeuMobileUtil.getContext()).getCollectAppDao();
            long userId = SeuMobileUtil.getCurrentUserId();
            int sort = 0;
            // One scan both finds a duplicate, in which case nothing is saved, and computes the
            // next sort: existing sorts 0 and 3 give 4, and no rows give 0.
            for (CollectApp c : dao.queryForEq("userId", userId)) {
                if (c.getAppId() == app.getAppId()) {
                    return;
                }
                sort = Math.max(sort, c.getSort() + 1);
            }
            CollectApp collect = new CollectApp();
            collect.setUserId(userId);
            collect.setAppId(app.getAppId());
            collect.setSort(sort);
            dao.create(collect);
        } catch (SQLException e) {
            SeuLogUtil.error(e);
        }
    }

    /** Forgets an app of the app centre that is gone. */
    public static void delete(CacheApp app) {
        try {
            // Only the cache row is removed; the collect rows stay, but listCollect no longer
            // returns them because its join needs the cache row.
            DBHelper.getInstance(SeuMobileUtil.getContext()).getCacheAppDao().deleteById(app.getAppId());
        } catch (SQLException e) {
            SeuLogUtil.error(e);
        }
    }

    /** Forgets an installed app that is gone. */
    public static void delete(MicroApp app) {
        // Goes through uninstallApp, which also drops the app's cards.
        AppOperationUtil.uninstallApp(app, SeuMobileUtil.getContext());
    }
}
