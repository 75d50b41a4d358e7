/*
 * Static helper hub whose methods share two pieces of state. One is the application context given
 * to setContext. The other is the current user, kept as a user id in persistent prefs that points
 * at a row of the user table, with 0 meaning nobody. File sending runs as a chain: checkNet and
 * checkLimitAndSpace gate it, queryFile asks the server by the file's digest, and only a miss goes
 * on to uploadFile. Both requests answer through FileIdsHandler with a pair of resource ids. Album
 * and validate-code calls post with the login-retry flag and report through callbacks, EventBus
 * events and toasts.
 */
package com.minonix.iportal.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.webkit.CookieManager;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.RelativelyLoginActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.msg.group.AlbumPicture;
import com.minonix.iportal.db.msg.group.GroupAlbum;
import com.minonix.iportal.db.msg.group.GroupPicture;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.event.NetWorkEvent;
import com.minonix.iportal.event.ProgressEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.index.IndexRecyclerAdapter;
import com.umeng.commonsdk.UMConfigure;

import cz.msebera.android.httpclient.Header;

import org.apache.commons.lang.StringEscapeUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.util.List;

/**
 * The app's context and current user, login screens, device facts, push registration and the
 * checks made before a file goes up or down.
 */
public class SeuMobileUtil {

    // pref keys (persistent unless said otherwise)
    public static final String NEED_PRIVACY_TAG = "NEED_PRIVACY_TAG";
    /** Cache pref: the app lists must be fetched from the server again. */
    public static final String isNeedGetNet = "isNeedGetNet";
    /** Cache pref: another user logged in since the home page was built. */
    public static final String isChangeUser = "isChangeUser";
    public static final String isImgaeToolbar = "isImgaeToolbar";
    public static final String ScienceRssColumnIsEdited = "ScienceRssColumnIsEdited";
    public static final String Rss_Main_Science_Column_Time = "Rss_Main_Science_Column_Time";
    public static final String Rss_Main_Column_Time = "Rss_Main_Column_Time";
    public static final String HomePage_Time = "HomePage_Time";
    public static final String SP_CollectLines = "SP_CollectLines";
    public static final String SP_CollectIsBanner = "SP_CollectIsBanner";
    public static final String specificStyleBeginTime = "specificStyleBeginTime";
    public static final String specificStyleendTime = "specificStyleendTime";
    public static final String isFingerPassWord = "isFingerPassWord";
    public static final String fingerPwUserID = "fingerPwUserID";
    // values of SP_CollectLines: rows of the collected-apps card
    public static final String CollectLine_Single = "1";
    public static final String CollectLine_Two = "2";
    public static final String CollectLine_Three = "3";

    /** Request code of the login screen started for a result. */
    public static final int LOGIN_REQUEST_CODE = 3002;
    /** Request code of the login screen started from the home page. */
    public static final int LOGIN_INDEX_REQUEST_CODE = 3005;
    /** Broadcast that carries the push registration id (extra "jpushId"). */
    public static final String JPUSH_ID_ACTION = "com.minonix.iportal.util.SeuMobileUtil_jpushId";

    private static final String CURRENT_USER_ID = "current_user_id";
    private static final String JPUSH_ID = "jpushId";
    private static final String LOGIN_TYPE = "LOGIN_TYPE";
    private static final String INDEX_APP_ROWS = "indexAppRows";
    /** Largest file that may be sent. */
    private static final long MAX_UPLOAD_SIZE = 100L * 1024 * 1024;

    /** The default skin is on: screens pick their own status bar. */
    public static boolean isDefault = true;
    /** Web app toolbars use the black back arrow. */
    public static boolean isBlackBack = false;
    /** Address ("b:<id>" or "u:<id>") of the conversation files are sent to. */
    public static String boxId = "";

    /**
     * Set through setContext and null until then. getCurrentUserId, getProcessName and regApns
     * check for null, but the database and pref calls here pass it on unchecked, so setContext
     * must come first.
     */
    private static Context context;
    /**
     * Created and registered at most once per process by toRegisterPush, under the class lock.
     */
    private static BroadcastReceiver jpushIdReceiver;

    public interface CheckNetListener {
        void checkDone();

        void checkFail();
    }

    public interface CheckNetCallBack {
        void onNetCallBack();
    }

    public interface CheckLimitSpaceListener {
        void checkDone();

        void checkFail();
    }

    public interface CheckFileExistListener {
        /** The server lacks the file: upload it. */
        void doUpload();

        /** The server has the file already under resId. */
        void doSecondUpload(String resId);
    }

    /** Gets the stored file's ids; "" for both when it could not be stored. */
    public interface CheckFileResultListener {
        void onResult(String resId, String thumbId);
    }

    // ---- context and process

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static Context getContext() {
        return context;
    }

    /** Name of the current process (the package name for the main one). */
    public static String getProcessName() {
        // Three sources are tried in turn: the platform call from API 28, then the running-process
        // list matched on this pid, then the process's own command line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        if (context != null) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == Process.myPid()) {
                        return info.processName;
                    }
                }
            }
        }
        // The command line holds NUL-separated arguments, and the name is the bytes before the
        // first NUL within the first 256. Example: bytes "com.app\0" give end = 7 and "com.app".
        // An empty read (n = -1) leaves end at 0 and gives null.
        try (InputStream in = new FileInputStream("/proc/self/cmdline")) {
            byte[] buf = new byte[256];
            int n = in.read(buf);
            int end = 0;
            while (end < n && buf[end] != 0) {
                end++;
            }
            return end > 0 ? new String(buf, 0, end, "UTF-8") : null;
        } catch (IOException e) {
            return null;
        }
    }

    public static CookieManager getCookieManager() {
        return CookieManager.getInstance();
    }

    // ---- current user

    private static Dao<User, Long> userDao() throws SQLException {
        // Opens the user table through the database helper with the shared context; callers catch
        // the SQLException.
        return DBHelper.getInstance(context).getUserDao();
    }

    /** The logged-in user, or null. */
    public static User getCurrentUser() {
        long id = getCurrentUserId();
        // No query is made when nobody is logged in.
        if (id == 0) {
            return null;
        }
        try {
            return userDao().queryForId(id);
        } catch (SQLException e) {
            SeuLogUtil.error(e);
            return null;
        }
    }

    /** Id of the logged-in user, 0 when none. */
    public static long getCurrentUserId() {
        // Without a context there is no pref store, so this reports no user, and getCurrentUser
        // and regApns then do nothing.
        if (context == null) {
            return 0;
        }
        return PreferenceUtil.getInstance(context).queryPersistSysLong(CURRENT_USER_ID);
    }

    /** Stores the user and makes it the current one (after a login). */
    public static void setCurrentUser(User user) {
        // Read before the new id is saved, so a switch to a different user can be detected below.
        long before = getCurrentUserId();
        try {
            // A database failure is only logged. The id is saved anyway, so getCurrentUser may
            // then find no row.
            userDao().createOrUpdate(user);
        } catch (SQLException e) {
            SeuLogUtil.error(e);
        }
        PreferenceUtil pref = PreferenceUtil.getInstance(context);
        pref.savePersistSys(CURRENT_USER_ID, user.getId());
        // isChangeUser is set here and never cleared here, and saving the same user again leaves
        // it alone. Example: before 0 (nobody) with new id 5 also counts as a change.
        if (before != user.getId()) {
            pref.saveCacheSys(isChangeUser, true);
        }
    }

    /** No user is logged in any more; the user's row stays. */
    public static void clearCurrentUser() {
        // Writing 0 is what getCurrentUserId and the other methods read as nobody logged in.
        PreferenceUtil.getInstance(context).savePersistSys(CURRENT_USER_ID, 0L);
    }

    /** Sets one column of the current user's row. */
    public static void updateUser(String field, Object value) {
        long id = getCurrentUserId();
        if (id == 0) {
            return;
        }
        try {
            UpdateBuilder<User, Long> update = userDao().updateBuilder();
            // field is a column name of the user table. Only the row whose id matches the current
            // user is touched, and nothing happens without one.
            update.updateColumnValue(field, value);
            update.where().idEq(id);
            update.update();
        } catch (SQLException e) {
            SeuLogUtil.error(e);
        }
    }

    /** Replaces the current user with the one in the portal's user JSON; "" drops it. */
    public static void updateUser(String userJson) {
        if (userJson == null || userJson.length() == 0) {
            clearCurrentUser();
            return;
        }
        // Unlike ReflectUtil.fromJsonString, this parse is not wrapped, so malformed text throws
        // to the caller. A null result leaves the current user as it was.
        User user = JSON.parseObject(userJson, User.class);
        if (user != null) {
            setCurrentUser(user);
        }
    }

    /** 1 when the login is made outside this app (no login screen to open), else 0. */
    public static int getLoginType(Context ctx) {
        // The stored long is narrowed to int.
        return (int) PreferenceUtil.getInstance(ctx).queryPersistSysLong(LOGIN_TYPE);
    }

    /** Whether a contact of this identity is a parent on a NanWai site (numbers hidden). */
    public static boolean isNanwaiParent(String identity) {
        // Both conditions must hold: the site flag Urls.NanWaiTeacher must equal 1, and the
        // identity must be exactly "parents", matched case-sensitively.
        return Urls.NanWaiTeacher == 1 && "parents".equals(identity);
    }

    // ---- login screens

    public static void startLoginActivity(Context ctx) {
        Intent intent = new Intent(ctx, LoginActivity.class);
        // An activity started from a non-activity context such as a service or the application
        // needs FLAG_ACTIVITY_NEW_TASK.
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }

    /** The login screen; the activity gets LOGIN_REQUEST_CODE with RESULT_OK after a login. */
    public static void startLoginActivityForResult(Activity activity) {
        activity.startActivityForResult(new Intent(activity, LoginActivity.class), LOGIN_REQUEST_CODE);
    }

    /** The login screen for the home page; the result comes under LOGIN_INDEX_REQUEST_CODE. */
    public static void startLoginActivityForIndexResult(Activity activity) {
        activity.startActivityForResult(new Intent(activity, LoginActivity.class), LOGIN_INDEX_REQUEST_CODE);
    }

    /** The dialog-style login; the result comes under LOGIN_REQUEST_CODE. */
    public static void startLoginActivityForResultToDialog(Activity activity) {
        activity.startActivityForResult(new Intent(activity, RelativelyLoginActivity.class), LOGIN_REQUEST_CODE);
    }

    // ---- device

    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        return activity.getResources().getDisplayMetrics().heightPixels;
    }

    /** e.g. "1080*1920". */
    public static String getScreenSize(Context ctx) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        return dm.widthPixels + "*" + dm.heightPixels;
    }

    /** MD5 of the device id: identifies this device to the portal. */
    public static String getUserSerialNoMd5(Context ctx) {
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Without an ANDROID_ID the model name is hashed instead, so such devices of one model
        // report the same value.
        return MdUtil.MD5(id == null || id.length() == 0 ? Build.MODEL : id);
    }

    public static String getPhoneModel() {
        return Build.MODEL;
    }

    public static String getPhoneRelease() {
        return Build.VERSION.RELEASE;
    }

    public static boolean isDestroy(Activity activity) {
        // A null activity counts as destroyed. isDestroyed exists only from API 17, so older
        // systems rely on isFinishing alone.
        return activity == null || activity.isFinishing()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());
    }

    // ---- texts and ui

    /** The title cut to max characters, "..." marking a cut. */
    public static String handleTitle(int max, String title) {
        if (title == null) {
            return "";
        }
        // Example: max 5 with "abcdefgh" gives "abcde...", while a title of exactly 5 characters
        // is returned unchanged.
        return title.length() > max ? title.substring(0, max) + "..." : title;
    }

    /** HTML entities in a title as plain characters. */
    public String escapeCharacter(String text) {
        // An instance method, unlike its neighbours. Null gives "", and entities such as &amp;
        // become their characters.
        return text == null ? "" : StringEscapeUtils.unescapeHtml(text);
    }

    /** The colour with its alpha scaled by fraction (0..1). */
    public static int changeAlpha(int color, float fraction) {
        // fraction is clamped to 0..1 and the scaled alpha is truncated, while the colour channels
        // stay. Example: alpha 255 with fraction 0.5 gives 127.
        float f = Math.max(0f, Math.min(1f, fraction));
        return Color.argb((int) (Color.alpha(color) * f), Color.red(color), Color.green(color), Color.blue(color));
    }

    /** Apps shown on the home page: the chosen rows ("indexAppRows", default 2) of 4. */
    public static int getIndexAppTotal(Context ctx) {
        int rows = 2;
        try {
            // A missing or non-numeric value throws NumberFormatException and keeps 2 rows, and
            // zero or negative values are ignored too. Example: "3" gives 3 * 4 = 12 apps.
            int saved = Integer.parseInt(PreferenceUtil.getInstance(ctx).queryPersistSysString(INDEX_APP_ROWS).trim());
            if (saved > 0) {
                rows = saved;
            }
        } catch (NumberFormatException e) {
            // not set: the default
        }
        return rows * 4;
    }

    /** The unsent text of a conversation. */
    public static String queryLastContent(Context ctx, String targetId) {
        // Drafts live in the per-user persistent prefs under "lastMsg_" plus the target id, so
        // each conversation keeps its own.
        return PreferenceUtil.getInstance(ctx).queryPersistUserString("lastMsg_" + targetId);
    }

    public static void saveLastMsg(Context ctx, String targetId, String content) {
        PreferenceUtil.getInstance(ctx).savePersistUser("lastMsg_" + targetId, content);
    }

    // ---- server reports and app sign-in

    /** Reports a start of the app to the portal. */
    public static void saveUserMobileVisit(Activity activity) {
        Context ctx = activity.getApplicationContext();
        // Stays empty when there is no active network; otherwise it holds the network's type name.
        String netType = "";
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info != null) {
            netType = info.getTypeName();
        }
        RequestParams params = new RequestParams();
        params.put("userId", getCurrentUserId());
        params.put("mobileId", getUserSerialNoMd5(ctx));
        params.put("netType", netType);
        params.put("appId", 0);
        params.put("mobileType", "android");
        params.put("screenSize", getScreenSize(ctx));
        params.put("clientVersion", "2.0.8");
        // The answer is not read; the default handler receives it.
        SeuHttpClient.getClient().post(Urls.Save_Vistit_Statistic_URL, params, new SudyJsonHttpResponseHandler());
    }

    /** Fetches the app's validate code for the current user; cb gets whether it worked. */
    public static void getAppValidCode(final MicroApp app, final IndexRecyclerAdapter.OnGetAppValidateCodeSuccess cb) {
        RequestParams params = new RequestParams();
        params.put("appId", app.getAppId());
        // Marks the request so that a 401 triggers one new login and a resend through
        // SeuHttpClient before the result reaches this handler.
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.APP_VALID_CODE_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                JSONObject data = response == null ? null : response.optJSONObject("data");
                String code = data == null ? "" : data.optString("validCode");
                // Success needs result "1" and a non-empty code. Only then are the code and its
                // fetch time stored under the app's keys in the current user's cache prefs, which
                // makes containsValidCode true.
                if ("1".equals(response == null ? null : response.optString("result")) && code.length() > 0) {
                    PreferenceUtil pref = PreferenceUtil.getInstance(context);
                    pref.saveCacheUser(SettingManager.validCodeKey(app), code);
                    pref.saveCacheUser(SettingManager.validCodeTimeKey(app), System.currentTimeMillis());
                    cb.onSuccess(true);
                } else {
                    cb.onSuccess(false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // A failed request also reports false, so cb hears false both for a bad answer and
                // for a failed request.
                cb.onSuccess(false);
            }
        });
    }

    /**
     * Parameters that sign the current user in to the app's pages: appId, userId, validCode,
     * timestamp and sign = MD5(appId + userId + validCode + timestamp).
     */
    public static ParameterMap buildSignUrlParam(Context ctx, MicroApp app) {
        String appId = String.valueOf(app.getAppId());
        String userId = String.valueOf(getCurrentUserId());
        // Reads the code stored by getAppValidCode. This method never fetches, so check
        // containsValidCode or fetch first.
        String validCode = PreferenceUtil.getInstance(ctx).queryCacheUserString(SettingManager.validCodeKey(app));
        String timestamp = String.valueOf(System.currentTimeMillis());
        ParameterMap map = new ParameterMap();
        map.putParameter("appId", appId);
        map.putParameter("userId", userId);
        map.putParameter("validCode", validCode);
        map.putParameter("timestamp", timestamp);
        // The four values are joined without separators. Example: appId 12, userId 34, validCode
        // "ab" and timestamp 1000 give MD5("1234ab1000").
        map.putParameter("sign", MdUtil.MD5(appId + userId + validCode + timestamp));
        return map;
    }

    // ---- analytics and push (host services)

    public static void initUMengSDK(Application application) {
        UMConfigure.init(application, null, null, UMConfigure.DEVICE_TYPE_PHONE, null);
    }

    /** Starts push and keeps the registration id the push receiver passes on. */
    public static void toRegisterPush(Context ctx) {
        // The application context ties the receiver to the process rather than to the calling
        // activity's lifetime.
        final Context app = ctx.getApplicationContext();
        // The lock and the null check keep repeated calls from registering a second receiver.
        synchronized (SeuMobileUtil.class) {
            if (jpushIdReceiver == null) {
                jpushIdReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context c, Intent intent) {
                        // A missing or empty id is ignored. A real one is persisted, and the alias
                        // is set again for the current user.
                        String jpushId = intent.getStringExtra("jpushId");
                        if (jpushId != null && jpushId.length() > 0) {
                            PreferenceUtil.getInstance(c).savePersistSys(JPUSH_ID, jpushId);
                            regApns();
                        }
                    }
                };
                IntentFilter filter = new IntentFilter(JPUSH_ID_ACTION);
                // From API 33 a runtime receiver is registered with an explicit export flag. This
                // one is not exported, so only broadcasts from this app reach it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    app.registerReceiver(jpushIdReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    app.registerReceiver(jpushIdReceiver, filter);
                }
            }
        }
        // The push SDK is initialised on every call, after the receiver is in place so that an id
        // it passes on is caught.
        JPushInterface.init(app);
    }

    /** Ties push messages to the current user (its id is the push alias). */
    public static void regApns() {
        long userId = getCurrentUserId();
        // No alias is set without a context or a logged-in user. The receiver above calls this
        // again whenever an id arrives.
        if (context == null || userId == 0) {
            return;
        }
        JPushInterface.setAlias(context, 1, String.valueOf(userId));
    }

    // ---- checks before a file goes up or down

    /** Asks before a transfer of the given size on mobile data; offline it fails. */
    public static void checkNet(Context ctx, final CheckNetListener listener, String size) {
        // Order matters. Offline fails first. Wi-Fi or a non-activity context continues without
        // asking, since a dialog needs an activity window. Only mobile data inside an activity
        // shows the dialog.
        if (!NetWorkHelper.isNetworkAvailable(ctx)) {
            ToastUtil.show("网络不可用，请检查网络设置");
            listener.checkFail();
            return;
        }
        if (isWifi(ctx) || !(ctx instanceof Activity)) {
            listener.checkDone();
            return;
        }
        // Back or a touch outside cancels the dialog and counts as a refusal, so each way out ends
        // in checkDone or checkFail.
        new AlertDialog.Builder(ctx)
                .setMessage("当前为移动网络，文件大小" + size + "，是否继续？")
                .setPositiveButton("继续", (dialog, which) -> listener.checkDone())
                .setNegativeButton("取消", (dialog, which) -> listener.checkFail())
                .setOnCancelListener(dialog -> listener.checkFail())
                .show();
    }

    public static void checkNet(Context ctx, final SuccessCallback callback, String size) {
        // The failure branch is empty, so callers of this overload hear only about success; a
        // refusal or an offline device leaves them with just the toast.
        checkNet(ctx, new CheckNetListener() {
            @Override
            public void checkDone() {
                callback.onCallback();
            }

            @Override
            public void checkFail() {
            }
        }, size);
    }

    public static void checkNet(Activity activity, final CheckNetCallBack callBack, String size) {
        // Same as the overload above, for callers that implement CheckNetCallBack; refusal stays
        // silent.
        checkNet(activity, new CheckNetListener() {
            @Override
            public void checkDone() {
                callBack.onNetCallBack();
            }

            @Override
            public void checkFail() {
            }
        }, size);
    }

    @SuppressWarnings("deprecation")
    private static boolean isWifi(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Only the active network is checked. A missing ConnectivityManager or no network counts
        // as not Wi-Fi.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Fails (with a toast) for a file larger than the upload limit. */
    public static void checkLimitAndSpace(long size, CheckLimitSpaceListener listener) {
        // A file of exactly 104,857,600 bytes passes; only larger ones fail.
        if (size > MAX_UPLOAD_SIZE) {
            ToastUtil.show("文件不能超过" + SeuUtil.changeBtoKb(MAX_UPLOAD_SIZE));
            listener.checkFail();
        } else {
            listener.checkDone();
        }
    }

    /** Asks the server whether it has the file already (by its MD5); failures mean upload. */
    public static void checkFileExist(File file, final CheckFileExistListener listener) {
        queryFile(file, new CheckFileResultListener() {
            @Override
            public void onResult(String resId, String thumbId) {
                // A non-empty resId means the server already holds identical content, so the
                // caller can reuse it instead of sending the bytes.
                if (resId.length() > 0) {
                    listener.doSecondUpload(resId);
                } else {
                    listener.doUpload();
                }
            }
        });
    }

    /**
     * Stores the file on the server unless it is there already and gives its ids; thumb is a
     * base64 JPEG thumbnail to store with it ("" for none).
     */
    public static void checkFileExist(final String thumb, final File file, final CheckFileResultListener cb) {
        // A null or missing file is answered with empty ids at once, without any request.
        if (file == null || !file.exists()) {
            cb.onResult("", "");
            return;
        }
        // A hit returns the server's ids as they are, without sending the given thumb; a miss
        // uploads the file together with the thumb.
        queryFile(file, (resId, thumbId) -> {
            if (resId.length() > 0) {
                cb.onResult(resId, thumbId);
            } else {
                uploadFile(thumb, file, cb);
            }
        });
    }

    /** As checkFileExist(String, File, cb) for the local picture of an album photo. */
    public static void checkFileExist(AlbumPicture picture, CheckFileResultListener cb) {
        GroupPicture content = picture.getPicture();
        // The path is that of the local picture; a photo without a picture or path gets empty ids.
        String path = content == null || content.getPic() == null ? null : content.getPic().getPath();
        if (path == null || path.length() == 0) {
            cb.onResult("", "");
            return;
        }
        // Uses the embedded thumb text, or "" so that uploadFile sends no thumb fields.
        String thumb = content.getThumb() == null || content.getThumb().getEmbed() == null ? "" : content.getThumb().getEmbed();
        checkFileExist(thumb, new File(path), cb);
    }

    /** Ids of the file on the server by its signature, "" when it is not there. */
    private static void queryFile(File file, final CheckFileResultListener cb) {
        JSONObject fileSign = new JSONObject();
        try {
            // Digest, extension and name together form the signature. Example: "a.b.png" gives
            // format ".png" with the dot, unlike uploadFile's "png". A name without a dot gives
            // "".
            fileSign.put("fullMD5", fileMd5(file));
            int dot = file.getName().lastIndexOf('.');
            fileSign.put("format", dot == -1 ? "" : file.getName().substring(dot));
            fileSign.put("name", file.getName());
        } catch (JSONException | IOException e) {
            SeuLogUtil.error(e);
            cb.onResult("", "");
            return;
        }
        RequestParams params = new RequestParams();
        params.put("fileSign", fileSign.toString());
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.MSG_FILE_CHECK_URL, params, new FileIdsHandler(cb));
    }

    private static void uploadFile(String thumb, File file, CheckFileResultListener cb) {
        RequestParams params = new RequestParams();
        try {
            // Ends early with empty ids when the file cannot be opened for the request.
            params.put("upload", file, "application/octet-stream");
        } catch (FileNotFoundException e) {
            SeuLogUtil.error(e);
            cb.onResult("", "");
            return;
        }
        if (thumb != null && thumb.length() > 0) {
            params.put("thumb", thumb);
            params.put("thumbFormat", "jpg");
        }
        // Unlike queryFile, the extension is sent without its dot.
        int dot = file.getName().lastIndexOf('.');
        params.put("format", dot == -1 ? "" : file.getName().substring(dot + 1));
        params.put("fileName", file.getName());
        // The destination is the static boxId, so the caller must set it before starting the
        // chain.
        params.put("toUserId", boxId);
        params.put("fromUserId", getCurrentUserId());
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.MSG_FILE_UPLOAD_URL, params, new FileIdsHandler(cb));
    }

    private static String fileMd5(File file) throws IOException {
        // The file is read in 8 KiB chunks into the digest from MdUtil.digest(), and the result is
        // hex-encoded. An empty file gives the digest of no bytes.
        MessageDigest md = MdUtil.digest();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
        }
        return MdUtil.toHex(md.digest());
    }

    // ---- group albums

    /**
     * Creates the album (no albumId) or saves it (subject, cover) on the server; the saved album,
     * with its id and cover as picContent, is posted as NetWorkEvent(album). Failures are toasted.
     */
    public static void createAlbum(final GroupAlbum album) {
        final AlbumPicture cover = album.getCoverPicture();
        RequestParams params = new RequestParams();
        params.put("boxId", album.getBoxId());
        // An empty albumId asks the server to create a new album, and a present one saves changes
        // to that album.
        params.put("albumId", album.getAlbumId() == null ? "" : album.getAlbumId());
        params.put("subject", album.getSubject());
        // The cover picture goes as JSON text, or "{}" when the album has none.
        params.put("coverPicture", cover == null ? "{}" : ReflectUtil.toJsonString(cover));
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.GROUP_CREATE_ALBUM_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                JSONObject data = response == null ? null : response.optJSONObject("data");
                // Both a data object and result "1" are required. Otherwise the server's reason is
                // toasted, falling back to a fixed text, and no event is posted.
                if (data == null || !"1".equals(response.optString("result"))) {
                    ToastUtil.show(response == null ? "保存失败" : response.optString("reason", "保存失败"));
                    return;
                }
                GroupAlbum saved = ReflectUtil.fromJsonString(data.toString(), GroupAlbum.class);
                // picContent gets the cover as JSON text, or "{}" without one. boxId is copied
                // from the album sent, not taken from the reply.
                saved.setPicContent(saved.getCoverPicture() != null
                        ? ReflectUtil.toJsonString(saved.getCoverPicture()) : "{}");
                saved.setBoxId(album.getBoxId());
                EventBus.getDefault().post(new NetWorkEvent(saved));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ToastUtil.show("网络连接失败，请检查网络");
            }
        });
    }

    /**
     * Deletes the album (picture.getAlbumId()) with its photos on the server and its stored photos
     * here; then posts NetWorkEvent("success"). Failures are toasted.
     */
    public static void deleteAlbum(final AlbumPicture picture) {
        RequestParams params = new RequestParams();
        params.put("albumId", picture.getAlbumId());
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.GROUP_DELETE_ALBUM_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (response == null || !"1".equals(response.optString("result"))) {
                    ToastUtil.show(response == null ? "删除失败" : response.optString("reason", "删除失败"));
                    return;
                }
                // The album's local photos are deleted only after the server confirms. A database
                // error is logged and the event is still posted.
                try {
                    DBHelper.getInstance(context).getAlbumPictureDao()
                            .executeRaw("delete from t_m_albumpicture where albumId=?", picture.getAlbumId());
                } catch (SQLException e) {
                    SeuLogUtil.error(e);
                }
                EventBus.getDefault().post(new NetWorkEvent("success"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ToastUtil.show("网络连接失败，请检查网络");
            }
        });
    }

    /**
     * Adds the photo, whose picture is stored already (resIds in picContent), to its album on the
     * server. Progress goes to SettingManager.FILE_PROCESS with ProgressEvent(photoId, 0); the
     * photo's state becomes 0 (done) or 3 (failed), is stored, and NetWorkEvent("upload_success"
     * or "upload_failure", photoId) is posted; then cb gets the picture's resIds ("" when failed).
     */
    public static void uploadAlbumPicture(final AlbumPicture picture, final CheckFileResultListener cb) {
        final String photoId = picture.getPhotoId();
        RequestParams params = new RequestParams();
        params.put("boxId", picture.getBoxId());
        params.put("albumId", picture.getAlbumId());
        params.put("photoId", photoId);
        params.put("remark", picture.getRemark() == null ? "" : picture.getRemark());
        params.put("createTime", picture.getCreateTime());
        params.put("picture", picture.getPicContent());
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.GROUP_UPLOAD_ALBUM_PHOTO_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);
                // The size check avoids dividing by zero when the total is unknown. Example: 512
                // of 2048 bytes stores 25.
                if (totalSize > 0) {
                    // Multiplying before dividing keeps the percent in long arithmetic before the
                    // cast to int, so no precision is lost to an early division.
                    SettingManager.FILE_PROCESS.put(photoId, (int) (bytesWritten * 100 / totalSize));
                    EventBus.getDefault().post(new ProgressEvent(photoId, 0));
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Only result "1" counts as success; any other reply ends like a network failure.
                done(response != null && "1".equals(response.optString("result")));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                done(false);
            }

            private void done(boolean ok) {
                // Removing the entry stops screens from showing an old percent once the upload has
                // ended either way.
                SettingManager.FILE_PROCESS.remove(photoId);
                picture.setState(ok ? 0 : 3);
                try {
                    // The state is saved before the event is posted, so screens that reload on the
                    // event read the new state.
                    DBHelper.getInstance(context).getAlbumPictureDao().createOrUpdate(picture);
                } catch (SQLException e) {
                    SeuLogUtil.error(e);
                }
                EventBus.getDefault().post(new NetWorkEvent(ok ? "upload_success" : "upload_failure", photoId));
                GroupPicture content = picture.getPicture();
                // The ids passed on come from the picture content already stored, not from the
                // reply. A missing picture also gives empty ids.
                if (ok && content != null && content.getPic() != null) {
                    cb.onResult(content.getPic().getResId(),
                            content.getThumb() == null ? "" : content.getThumb().getResId());
                } else {
                    cb.onResult("", "");
                }
            }
        });
    }

    /** Reads {"result":"1","data":{"resId","thumbId"}}; anything else gives "" ids. */
    private static class FileIdsHandler extends SudyJsonHttpResponseHandler {
        private final CheckFileResultListener cb;

        FileIdsHandler(CheckFileResultListener cb) {
            this.cb = cb;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            JSONObject data = response == null ? null : response.optJSONObject("data");
            // A data object and result "1" are both required. Missing ids inside data become "",
            // which callers read as not stored.
            if (data != null && "1".equals(response.optString("result"))) {
                cb.onResult(data.optString("resId", ""), data.optString("thumbId", ""));
            } else {
                cb.onResult("", "");
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
            // Any failed request, including one whose new login failed, gives empty ids.
            cb.onResult("", "");
        }
    }
}
