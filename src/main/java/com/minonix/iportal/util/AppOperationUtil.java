/*
 * Stores and queries the current user's installed apps and home-page cards through DBHelper DAOs
 * and raw queries, all keyed by SeuMobileUtil's current user id. An instance drives installs:
 * installDefaultApp registers the app (its row, the user's install and its cards from the app's
 * widget JSON), then fetch downloads a local HTML zip or a native package and reports through the
 * install listener. doUpdateApp fetches the newer version's details and installs it by the same
 * path. Opening is handed to AppCollectUtil with this instance's open listener.
 */
package com.minonix.iportal.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.DBQueryUtil;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.iportal.db.app.UserMicroApp;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.user.UserComponent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The user's installed apps (t_m_microapp, t_m_user_microapp) and their home cards
 * (tbl_Component, the user's settings in tbl_ComponentUser). An instance installs, updates and
 * opens apps for a screen and tells its listeners how that went.
 */
public class AppOperationUtil {

    /** Install mode of getInstance(ctx, mode): installs in the background, without a toast. */
    public static final int MODE_QUIET = 1;

    /**
     * Used for the package manager, the settings directory and, when it is an Activity, handing a
     * downloaded package to the installer; the static methods use SeuMobileUtil's context instead.
     */
    private final Context context;
    /**
     * 0 from getInstance(context); MODE_QUIET suppresses the install toast.
     */
    private final int mode;
    private AppInstallListener installListener;
    private AppOpenListener openListener;

    private AppOperationUtil(Context context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    /**
     * Returns a new instance each time, so listeners set on one do not reach another.
     */
    public static AppOperationUtil getInstance(Context context) {
        return new AppOperationUtil(context, 0);
    }

    public static AppOperationUtil getInstance(Context context, int mode) {
        return new AppOperationUtil(context, mode);
    }

    public AppOperationUtil setInstallListener(AppInstallListener installListener) {
        this.installListener = installListener;
        return this;
    }

    public AppOperationUtil setOpenListener(AppOpenListener openListener) {
        this.openListener = openListener;
        return this;
    }

    private static DBHelper db() {
        return DBHelper.getInstance(SeuMobileUtil.getContext());
    }

    /** The current user's installed app versions. */
    public static List<UserMicroApp> queryUserMicroApp() {
        try {
            // Never returns null: a database error gives an empty list.
            return db().getUserMicroAppDao().queryForEq("userId", SeuMobileUtil.getCurrentUserId());
        } catch (SQLException e) {
            SeuLogUtil.error(e);
            return new ArrayList<>();
        }
    }

    /** Removes an app version from the current user's installed apps. */
    public static void deleteUserMicroApp(long appVersionId) {
        try {
            DeleteBuilder<UserMicroApp, Long> delete = db().getUserMicroAppDao().deleteBuilder();
            // Only the current user's row for that version goes; the app row and other users'
            // installs stay.
            delete.where().eq("userId", SeuMobileUtil.getCurrentUserId()).and().eq("appVersionId", appVersionId);
            delete.delete();
        } catch (SQLException e) {
            SeuLogUtil.error(e);
        }
    }

    /**
     * Takes the app's cards off the current user's home page, and only that: the app stays.
     * appId is the app version's id or the app's own id (cards carry the latter).
     */
    public static void onlyDeleteUserCom(long appId) {
        try {
            // A mutable list, because the origin id may be added below.
            List<Long> appIds = new ArrayList<>(Collections.singletonList(appId));
            MicroApp app = db().getMicroAppDao().queryForId(appId);
            // Example: version 57 with origin 12 matches cards of appId 57 or 12; an unknown id,
            // or origin 0, matches only the id given.
            if (app != null && app.getOrginAppId() != 0) {
                appIds.add(app.getOrginAppId());
            }
            List<Long> comIds = new ArrayList<>();
            for (Component component : db().getComponentDao().queryBuilder().where().in("appId", appIds).query()) {
                comIds.add(component.getComId());
            }
            // No matching cards means nothing to delete, and the in clause below is never built
            // from an empty list.
            if (comIds.isEmpty()) {
                return;
            }
            // Only the user's card settings go; the tbl_Component rows stay.
            DeleteBuilder<UserComponent, Long> delete = db().getUserComponentDao().deleteBuilder();
            delete.where().eq("userId", SeuMobileUtil.getCurrentUserId()).and().in("componentId", comIds);
            delete.delete();
        } catch (SQLException e) {
            SeuLogUtil.error(e);
        }
    }

    /** Removes an installed app: its row, the users' installs of it and the user's cards of it. */
    public static void uninstallApp(MicroApp app, Context context) {
        if (app == null) {
            return;
        }
        try {
            // Cards go first, since onlyDeleteUserCom reads the app row to find the origin id, and
            // that row is deleted last.
            onlyDeleteUserCom(app.getAppId());
            Dao<UserMicroApp, Long> userAppDao = db().getUserMicroAppDao();
            DeleteBuilder<UserMicroApp, Long> delete = userAppDao.deleteBuilder();
            // No userId condition: every user's install of this version is removed.
            delete.where().eq("appVersionId", app.getAppId());
            delete.delete();
            db().getMicroAppDao().deleteById(app.getAppId());
        } catch (SQLException e) {
            SeuLogUtil.error(e);
        }
    }

    // ---- the user's home cards (tbl_ComponentUser rows of the current user, anonymous = 0)

    /** Stores the user's setting of a card, replacing the one the user had for it. */
    public static void createUserCom(UserComponent userCom) {
        try {
            Dao<UserComponent, Long> dao = db().getUserComponentDao();
            userCom.setUserId(SeuMobileUtil.getCurrentUserId());
            DeleteBuilder<UserComponent, Long> delete = dao.deleteBuilder();
            // Deleting this user's other rows for the card before createOrUpdate leaves one row
            // per user and card, the given one.
            delete.where().eq("userId", userCom.getUserId()).and().eq("componentId", userCom.getComponentId())
                    .and().ne("id", userCom.getId());
            delete.delete();
            dao.createOrUpdate(userCom);
        } catch (SQLException e) {
            SeuLogUtil.error(e);
        }
    }

    /** The current user's setting of a card, or null. */
    public static UserComponent queryUserCom(long comId) {
        try {
            // With several rows only the first is returned.
            return db().getUserComponentDao().queryBuilder().where()
                    .eq("userId", SeuMobileUtil.getCurrentUserId()).and().eq("componentId", comId).queryForFirst();
        } catch (SQLException e) {
            SeuLogUtil.error(e);
            return null;
        }
    }

    /** Forgets the current user's setting of the card. */
    public static void deleteUserCom(Component component) {
        try {
            DeleteBuilder<UserComponent, Long> delete = db().getUserComponentDao().deleteBuilder();
            delete.where().eq("userId", SeuMobileUtil.getCurrentUserId()).and().eq("componentId", component.getComId());
            delete.delete();
        } catch (SQLException e) {
            SeuLogUtil.error(e);
        }
    }

    /** Highest sort of the current user's cards (0 without any). */
    public static int queryMaxSort() {
        try {
            // The user id is bound as a string argument; the long result is narrowed to int.
            return (int) db().getUserComponentDao().queryRawValue(
                    "select max(sort) from tbl_ComponentUser where userId = ?", "" + SeuMobileUtil.getCurrentUserId());
        } catch (SQLException e) {
            SeuLogUtil.error(e);
            return 0;
        }
    }

    /** The cards of the current user that are (isIndex) or are not on the home page, in order. */
    public static List<Component> queryComponent(boolean isIndex) {
        // isIndex is stored as "1" or "0"; the join leaves out cards without a row for this user,
        // and the order follows the user's sort, not the card's.
        return DBQueryUtil.list("select c.* from tbl_Component c, tbl_ComponentUser uc where uc.componentId = c.comId"
                        + " and uc.isIndex = ? and uc.userId = ? order by uc.sort", Component.class,
                isIndex ? "1" : "0", "" + SeuMobileUtil.getCurrentUserId());
    }

    /** The cards on the current user's home page, in order. */
    public static List<Component> queryIndex() {
        return queryComponent(true);
    }

    /** The news card (comId 1) when it is on the home page. */
    public static List<Component> queryIndexNews() {
        List<Component> news = new ArrayList<>();
        for (Component component : queryIndex()) {
            // comId 1 is the news card; the result is empty when it is not on the home page.
            if (component.getComId() == 1) {
                news.add(component);
            }
        }
        return news;
    }

    /** A fixed card (fixed 1) cannot be taken off the home page. */
    public static boolean isComFixed(long comId) {
        try {
            Component component = db().getComponentDao().queryForId(comId);
            // A missing card counts as not fixed, as does a database error.
            return component != null && component.getFixed() == 1;
        } catch (SQLException e) {
            SeuLogUtil.error(e);
            return false;
        }
    }

    // ---- the user's installed apps

    /** The current user's installed app of that origin id (cards carry it), else of that app id. */
    public static MicroApp load(long appId) {
        // %s takes one of two column names; the user id and app id are bound as arguments.
        String sql = "select a.* from t_m_microapp a, t_m_user_microapp u where u.appVersionId = a.appId"
                + " and u.userId = ? and a.%s = ? order by a.appId desc";
        String user = "" + SeuMobileUtil.getCurrentUserId();
        // The origin id is tried first because cards store it: if the user holds versions 40 and
        // 57 of origin 12, load(12) returns 57, the largest appId; if nothing matches by origin,
        // load(57) finds version 57 by its own id.
        List<MicroApp> apps = DBQueryUtil.list(String.format(sql, "orginAppId"), MicroApp.class, user, "" + appId);
        if (apps.isEmpty()) {
            apps = DBQueryUtil.list(String.format(sql, "appId"), MicroApp.class, user, "" + appId);
        }
        return apps.isEmpty() ? null : apps.get(0);
    }

    /** Whether the logged-in user has installed any app. */
    public static boolean hasUserApp() {
        // Returns false at once when nobody is logged in, skipping the query.
        return SeuMobileUtil.getCurrentUser() != null && !queryUserMicroApp().isEmpty();
    }

    /** The apps of the home page's app card (the default apps the user has), in order. */
    public static List<MicroApp> listIndex() {
        return DBQueryUtil.list("select a.* from t_m_microapp a, t_m_user_microapp u where u.appVersionId = a.appId"
                + " and u.userId = ? and a.isIndexApp = 1 order by a.sort", MicroApp.class, "" + SeuMobileUtil.getCurrentUserId());
    }

    /** The first max apps of listIndex. */
    public static List<MicroApp> listSeuIndex(int max) {
        List<MicroApp> apps = listIndex();
        // Same as listCollect(max): a copied prefix when longer, otherwise the list itself.
        return apps.size() > max ? new ArrayList<>(apps.subList(0, max)) : apps;
    }

    /**
     * Installs an app without fetching anything: its row, the user's install and its cards (each
     * on the home page as its widget's index says).
     */
    public static void installVirtualApp(CacheApp app) {
        // The returned row is dropped; a database failure is only logged.
        register(app);
    }

    private static MicroApp register(CacheApp app) {
        try {
            Dao<MicroApp, Long> appDao = db().getMicroAppDao();
            // The existing row is read only to carry over its download flag.
            MicroApp old = appDao.queryForId(app.getAppId());
            MicroApp micro = new MicroApp();
            micro.setAppId(app.getAppId());
            micro.setOrginAppId(app.getOrginAppId());
            micro.setAppName(app.getAppName());
            micro.setIconUrl(app.getIconUrl());
            micro.setType(app.getType());
            micro.setAuthType(app.getAuthType());
            micro.setInstallUrl(app.getInstallUrl());
            micro.setPackageName(app.getPackageName());
            micro.setJsPermission(app.getJsPermission());
            micro.setTestVersion(app.getTestVersion());
            micro.setJson(app.getJson());
            micro.setAppSetting(app.getAppSetting());
            micro.setSort(app.getSort());
            // Every registered app is marked as a home-page app, so it shows up in listIndex.
            micro.setIndexApp(true);
            // A fresh MicroApp would otherwise clear the flag of an app already downloaded.
            micro.setDownload(old != null && old.isDownload());
            appDao.createOrUpdate(micro);

            long userId = SeuMobileUtil.getCurrentUserId();
            Dao<UserMicroApp, Long> userAppDao = db().getUserMicroAppDao();
            // The user's install row is created only once, so registering the same app again adds
            // no duplicate.
            if (userAppDao.queryBuilder().where().eq("userId", userId).and().eq("appVersionId", app.getAppId())
                    .countOf() == 0) {
                UserMicroApp userApp = new UserMicroApp();
                userApp.setUserId(userId);
                userApp.setAppVersionId(app.getAppId());
                userAppDao.create(userApp);
            }
            saveComponents(app);
            return micro;
        } catch (SQLException e) {
            SeuLogUtil.error(e);
            // null tells installDefaultApp that registration failed.
            return null;
        }
    }

    // the app's widgets ("component" JSON kept in the app's json) as cards of the current user
    private static void saveComponents(CacheApp app) throws SQLException {
        // An app without JSON gets no cards.
        if (app.getJson() == null || app.getJson().length() == 0) {
            return;
        }
        try {
            // Cards come from the "widget" array of the JSON object; doUpdateApp stores the
            // reply's "component" object there.
            JSONArray widgets = new JSONObject(app.getJson()).optJSONArray("widget");
            if (widgets == null) {
                return;
            }
            String directory = SettingManager.getSettingsManager(SeuMobileUtil.getContext()).getAppDirectory(app.getOrginAppId());
            Dao<Component, Long> comDao = db().getComponentDao();
            for (int i = 0; i < widgets.length(); i++) {
                JSONObject jo = widgets.getJSONObject(i);
                Component co = new Component();
                // The id is a string in the JSON; a non-numeric one throws NumberFormatException,
                // which ends the loop and keeps the cards saved before it.
                co.setComId(Long.parseLong(jo.getString("id")));
                co.setName(jo.optString("name"));
                co.setType(jo.optInt("type"));
                co.setFixed(jo.optInt("fixed"));
                co.setHeight(jo.optInt("height"));
                String entrance = jo.optString("entrance");
                if (co.getType() == Component.Component_LocalHtmlType) {
                    co.setMainUrl("file:///" + directory + "/www" + (entrance.startsWith("/") ? "" : "/") + entrance);
                } else {
                    co.setMainUrl(entrance);
                }
                co.setVerticalToutchEvent(jo.optBoolean("verticalTouchEvent"));
                // Cards carry the origin id, which is why onlyDeleteUserCom and load also match on
                // it.
                co.setAppId(app.getOrginAppId());
                co.setAppName(app.getAppName());
                co.setIconUrl(app.getIconUrl());
                // With no index the state is 1.
                co.setState(jo.has("index") ? jo.optInt("index") : 1);
                // With no sort the card goes after the user's others: a current maximum of 5 gives
                // 6.
                co.setSort(jo.has("sort") ? jo.optInt("sort") : queryMaxSort() + 1);
                // The news card always gets -20, which orders it before cards with the default
                // sorts above.
                if (co.getComId() == 1) {
                    co.setSort(-20);
                }
                comDao.createOrUpdate(co);
                // The user's earlier setting for this card is replaced by one built from the card.
                createUserCom(new UserComponent(co));
            }
        } catch (JSONException | NumberFormatException e) {
            SeuLogUtil.error(e);
        }
    }

    /**
     * Installs one of the default apps: registers it like a virtual app, then fetches what it
     * runs from (a local html app's pages, a native app's package) and tells the listener.
     */
    public void installDefaultApp(CacheApp app) {
        // Rows are written before any download, so a failed download still leaves the app
        // registered.
        if (register(app) == null) {
            installFailed();
            return;
        }
        if (mode != MODE_QUIET) {
            ToastUtil.show("正在安装" + app.getAppName());
        }
        // Every path through fetch ends in exactly one call to installed or installFailed.
        fetch(app);
    }

    /** Installs the waiting newer version of an app in place of the one the user has. */
    public void doUpdateApp(final UpdateApp update) {
        RequestParams params = new RequestParams();
        // The id is the new version's app id; the reply's data object describes that version.
        params.put("id", update.getAppId());
        SeuHttpClient.getClient().post(Urls.Query_AppDetails_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // A missing reply, a result other than "1" or a missing data object all count as
                // install failures; the waiting update row stays.
                if (response == null || !"1".equals(response.optString("result")) || response.optJSONObject("data") == null) {
                    installFailed();
                    return;
                }
                try {
                    JSONObject data = response.getJSONObject("data");
                    CacheApp app = JSONObjectUtil.analysisCacheApp(data);
                    // The component object becomes the app's JSON, which saveComponents reads for
                    // cards.
                    if (data.has("component")) {
                        app.setJson(data.getJSONObject("component").toString());
                    }
                    // The user's current version is found by origin id; if it is a different
                    // version only the user's install of it is dropped, and its rows stay.
                    MicroApp old = load(update.getOrginAppId());
                    if (old != null && old.getAppId() != app.getAppId()) {
                        deleteUserMicroApp(old.getAppId());
                    }
                    // The update row is removed once the details have parsed and before the
                    // install runs, so a later install failure does not restore it.
                    db().getUpdateAppDao().delete(update);
                    installDefaultApp(app);
                } catch (JSONException | SQLException e) {
                    SeuLogUtil.error(e);
                    installFailed();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                installFailed();
            }
        });
    }

    private void fetch(final CacheApp app) {
        int type = app.getType();
        String url = app.getInstallUrl();
        if (type == MicroApp.AppType_LocalHtml) {
            // The zip sits beside the app's directory: that path plus ".zip".
            final File zip = new File(SettingManager.getSettingsManager(context).getAppDirectory(app.getOrginAppId()) + ".zip");
            download(url, zip, () -> {
                try {
                    // Unzipped into the directory's www folder, which the file URLs built in
                    // saveComponents point into; the zip is deleted only after a successful unzip.
                    unzip(zip, new File(SettingManager.getSettingsManager(context).getAppDirectory(app.getOrginAppId()), "www"));
                    zip.delete();
                    installed();
                } catch (IOException e) {
                    SeuLogUtil.error(e);
                    installFailed();
                }
            });
        } else if (type == MicroApp.AppType_NativeApk || type == MicroApp.AppType_PreApk) {
            String pkg = app.getPackageName();
            // A package that already launches needs no download.
            if (pkg != null && pkg.length() > 0 && context.getPackageManager().getLaunchIntentForPackage(pkg) != null) {
                installed();
                return;
            }
            final File apk = new File(SettingManager.DIALOG_APK_PATH + app.getAppId() + ".apk");
            download(url, apk, () -> {
                // the phone's installer takes it from here
                if (context instanceof Activity) {
                    FileUtil.openApk((Activity) context, apk);
                }
                // Success is reported once the package is handed over, not when the phone finishes
                // installing it; with a non-Activity context nothing is opened and success is
                // still reported.
                installed();
            });
        } else {
            // Web apps have nothing to fetch, so registration alone completes the install.
            installed();
        }
    }

    private void download(String url, File file, final Runnable done) {
        // Any address starting with "http", https included, is accepted; anything else fails
        // without a request.
        if (url == null || !url.startsWith("http")) {
            installFailed();
            return;
        }
        // The response body is written into file; done runs only on success.
        SeuHttpClient.getClient().get(url, new RequestParams(), new FileAsyncHttpResponseHandler(file) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                done.run();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                SeuLogUtil.error(throwable);
                installFailed();
            }
        });
    }

    private static void unzip(File zip, File dir) throws IOException {
        dir.mkdirs();
        // The trailing separator matters: without it a sibling such as "wwwx" would pass the
        // prefix test.
        String root = dir.getCanonicalPath() + File.separator;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            byte[] buf = new byte[8192];
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(dir, entry.getName());
                // Entries resolving outside dir are skipped: with dir /d/www, "../a" resolves to
                // /d/a and is ignored.
                if (!out.getCanonicalPath().startsWith(root)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parents are created because an archive may list a file before, or without, its
                // directory entry.
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    int n;
                    // read returns -1 at the end of the current entry, which ends the copy of that
                    // entry only.
                    while ((n = in.read(buf)) > 0) {
                        os.write(buf, 0, n);
                    }
                }
            }
        }
    }

    private void installed() {
        // Without a listener the result goes unreported; installFailed behaves the same way.
        if (installListener != null) {
            installListener.onInstallSuccess();
        }
    }

    private void installFailed() {
        if (installListener != null) {
            installListener.onInstallFailure();
        }
    }

    /** Opens an installed app; the open listener hears of a failure or of an app that is gone. */
    public void openAppMethod(MicroApp app) {
        // Goes through AppCollectUtil's installed-app path, so a native app missing from the phone
        // reaches onDelete.
        AppCollectUtil.getInstance(context).setOpenListener(openListener).openAppMethod(app);
    }

    /** The screen and parameters a native app's card address names. */
    public static IntentPath getIntentPath(String mainUrl) {
        return new IntentPath(mainUrl);
    }

    /** Reports one opening of the app to the portal. */
    public static void saveVisitStatistic(MicroApp app, Context ctx) {
        String netType = "";
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service or no active network leaves netType empty.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info != null) {
            netType = info.getTypeName();
        }
        RequestParams params = new RequestParams();
        params.put("userId", SeuMobileUtil.getCurrentUserId());
        params.put("mobileId", SeuMobileUtil.getUserSerialNoMd5(ctx));
        params.put("netType", netType);
        params.put("appId", app.getAppId());
        params.put("mobileType", "android");
        params.put("screenSize", SeuMobileUtil.getScreenSize(ctx));
        params.put("clientVersion", "2.0.8");
        // The reply is not used beyond what the base handler does.
        SeuHttpClient.getClient().post(Urls.Save_Vistit_Statistic_URL, params, new SudyJsonHttpResponseHandler());
    }
}
