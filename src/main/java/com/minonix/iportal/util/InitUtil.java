/*
 * Drives the launch screen. init posts the platform and client version to fetch the client
 * configuration; saveConfig stores every key as a persistent system setting, and an
 * InitClientConfigEvent is posted. onFinish then calls goNext, which picks the next screen and
 * finishes the launch activity. Routing checks privacy consent first, then a pending advert, then
 * the need to log in, then any unlock screen. upgradeAdvert reads the stored popupWindow setting
 * and, for a new advert id, records its id, count and image.
 */
package com.minonix.iportal.util;

import android.app.Activity;
import android.content.Intent;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.AdvertActivity;
import com.minonix.iportal.CloudLoginActivity;
import com.minonix.iportal.FingerprintIdentificationActivity;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.PrivacyAgreementActivity;
import com.minonix.iportal.event.InitClientConfigEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.lock.LockLoginActivity;

import cz.msebera.android.httpclient.Header;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Start-up work of the launch screen: fetches the client configuration, keeps it as settings,
 * announces it, and moves on to the privacy consent, the advert, the login or the main screen.
 */
public class InitUtil {
    // settings that the client configuration carries
    public static String enter_bottom_tag = "Enter_Bottom_Tag";
    public static String init_net_bottom_tag = "init_net_bottom_tag";
    public static String BAR_TYPE = "BAR_TYPE";
    public static String BAR_TITLE = "BAR_TITLE";
    public static String BAR_LEFT = "BAR_LEFT";
    public static String BAR_LEFT_ICON = "BAR_LEFT_ICON";
    /**
     * Configuration key whose value is the advert as JSON text with id, count and imageUrl;
     * upgradeAdvert reads it back.
     */
    private static final String POPUP_WINDOW = "popupWindow";

    private final Activity activity;

    public InitUtil(Activity activity) {
        this.activity = activity;
    }

    public void init() {
        RequestParams params = new RequestParams();
        params.put("mobileType", "android");
        // The client version sent is fixed here, not read from the installed package.
        params.put("clientVersion", "2.0.8");
        SeuHttpClient.getClient().post(Urls.GET_CLIENT_CONFIG_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (response != null && "1".equals(response.optString("result"))) {
                    // Saving before posting means subscribers already find the new settings
                    // stored.
                    saveConfig(response.optJSONObject("data"));
                    EventBus.getDefault().post(new InitClientConfigEvent());
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // without the configuration the app goes on with the settings it has
                goNext();
            }
        });
    }

    private void saveConfig(JSONObject config) {
        if (config == null) {
            return;
        }
        PreferenceUtil pref = PreferenceUtil.getInstance(activity);
        Iterator<String> keys = config.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = config.opt(key);
            // Booleans and the strings "true"/"false" are stored as booleans, so
            // queryPersistSysBoolean can read them. Everything else, numbers and nested JSON
            // included, is stored as its string form: 3 → "3", and JSONObject.NULL → "null".
            if (value instanceof Boolean || "true".equals(value) || "false".equals(value)) {
                pref.savePersistSys(key, Boolean.parseBoolean(String.valueOf(value)));
            } else {
                pref.savePersistSys(key, String.valueOf(value));
            }
        }
    }

    /** Takes a new advert from the configuration: it is shown as many times as the count says. */
    public void upgradeAdvert() {
        PreferenceUtil pref = PreferenceUtil.getInstance(activity);
        String popup = pref.queryPersistSysString(POPUP_WINDOW);
        // An empty setting means no advert is configured.
        if (popup.length() == 0) {
            return;
        }
        JSONObject advert;
        try {
            advert = new JSONObject(popup);
        } catch (Exception e) {
            SeuLogUtil.error(e);
            return;
        }
        String id = advert.optString("id");
        // Only a new id resets the counter, so reading the same configuration again keeps the
        // remaining count. Example: stored id "a", configuration id "b" with count "3" →
        // POPUP_WINDOW_ID becomes "b" and POPUP_WINDOW_COUNT_b becomes "3".
        if (id.length() > 0 && !id.equals(pref.queryPersistSysString("POPUP_WINDOW_ID"))) {
            pref.savePersistSys("POPUP_WINDOW_ID", id);
            pref.savePersistSys("POPUP_WINDOW_COUNT_" + id, advert.optString("count"));
            pref.savePersistSys("POPUP_WINDOW_URL", advert.optString("imageUrl"));
        }
    }

    private void goNext() {
        // The user may have left the launch screen before the request ended; in that case no
        // screen is started and finish is not called.
        if (activity.isFinishing()) {
            return;
        }
        PreferenceUtil pref = PreferenceUtil.getInstance(activity);
        // If consent has not been given yet, the privacy agreement screen comes first, before any
        // advert or login.
        if (!pref.queryPersistSysBoolean(SeuMobileUtil.NEED_PRIVACY_TAG)) {
            activity.startActivity(new Intent(activity, PrivacyAgreementActivity.class));
        } else {
            String popupId = pref.queryPersistSysString("POPUP_WINDOW_ID");
            // The advert screen opens only when a current advert id exists and its count setting
            // is non-empty.
            if (popupId.length() > 0 && pref.queryPersistSysString("POPUP_WINDOW_COUNT_" + popupId).length() > 0) {
                activity.startActivity(new Intent(activity, AdvertActivity.class));
            } else {
                startMainOrLogin(activity);
            }
        }
        // Reached on every branch; removes the launch screen so that Back does not return to it.
        activity.finish();
    }

    /** The login screen when the site needs a login and nobody is logged in, else the main screen. */
    public static void startMainOrLogin(Activity activity) {
        // A login is forced only when MustLogin is 1 and no user is stored. Otherwise the main
        // screen or its unlock step opens, even for a guest, for whom unlockScreen returns
        // MainActivity.
        if (Urls.MustLogin == 1 && SeuMobileUtil.getCurrentUser() == null) {
            Class<?> login = Urls.TargetType == 335 ? CloudLoginActivity.class : LoginActivity.class;
            activity.startActivity(new Intent(activity, login));
        } else {
            activity.startActivity(new Intent(activity, unlockScreen(activity)));
        }
    }

    /**
     * The screen before the main one: the fingerprint check or the gesture unlock when the current
     * user turned one on in the settings (each opens the main screen once passed), else the main
     * screen itself.
     */
    private static Class<?> unlockScreen(Activity activity) {
        long userId = SeuMobileUtil.getCurrentUserId();
        // An id of 0 means no logged-in user, so there are no unlock settings to check.
        if (userId == 0) {
            return MainActivity.class;
        }
        PreferenceUtil pref = PreferenceUtil.getInstance(activity);
        // The fingerprint check takes precedence over the gesture lock. It applies only when the
        // fingerprint was turned on for this same user, so another account's setting on the device
        // is ignored.
        if (pref.queryPersistSysBoolean(SeuMobileUtil.isFingerPassWord)
                && pref.queryPersistSysLong(SeuMobileUtil.fingerPwUserID) == userId) {
            return FingerprintIdentificationActivity.class;
        }
        // Gesture settings are stored per user as JSON, and an openClose of 1 turns the lock on.
        // Malformed JSON is logged and treated as off.
        String lock = pref.queryPersistSysString("gestureLock" + userId);
        if (lock.length() > 0) {
            try {
                if (new JSONObject(lock).optInt("openClose") == 1) {
                    return LockLoginActivity.class;
                }
            } catch (JSONException e) {
                SeuLogUtil.error(e);
            }
        }
        return MainActivity.class;
    }
}
