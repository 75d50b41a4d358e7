/*
 * A singleton that posts a login name and password to the portal. On success it saves them, makes
 * the returned user the current one and starts the XMPP manager, then calls the callback. The
 * session lives as the JSESSIONID cookie in the app cookie manager under URL_APP_STORE: clearAuth
 * expires it and getSessionToken reads it back. checkAuth replays login with the saved
 * credentials, so it fails until one login has succeeded and a current user is set.
 */
package com.minonix.iportal.service;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Logs the user in to the portal and keeps the session: the portal's session cookie is the auth,
 * and the stored login name and password renew it when it is gone.
 */
public class LoginService {
    private static final String SESSION_COOKIE = "JSESSIONID";
    private static final String LOGIN_NAME = "login_name";
    private static final String LOGIN_PASSWORD = "login_password";
    /**
     * The instance is created lazily, once, inside the synchronized getInstance.
     */
    private static LoginService instance;

    public interface LoginCallback {
        void onSuccess(User user);

        void onFailure(String reason);
    }

    public static synchronized LoginService getInstance() {
        if (instance == null) {
            instance = new LoginService();
        }
        return instance;
    }

    /** Checks the name and password with the portal; on success the user becomes the current one. */
    public void login(final String loginName, final String password, final LoginCallback callback) {
        final Context context = SeuMobileUtil.getContext();
        RequestParams params = new RequestParams();
        params.put("loginName", loginName);
        params.put("password", password);
        params.put("mobileId", SeuMobileUtil.getUserSerialNoMd5(context));
        params.put("mobileType", "android");
        SeuHttpClient.getClient().post(Urls.LOGIN_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The base handler runs first, before the reply is examined.
                super.onSuccess(statusCode, headers, response);
                // Only result "1" counts as success. The data object is mapped onto User with
                // fastjson.
                if (response != null && "1".equals(response.optString("result"))) {
                    User user = JSON.parseObject(response.optJSONObject("data").toString(), User.class);
                    PreferenceUtil pref = PreferenceUtil.getInstance(context);
                    // The credentials are saved only after a successful login, and before the
                    // current user is set and the callback runs.
                    pref.savePersistSys(LOGIN_NAME, loginName);
                    pref.savePersistSys(LOGIN_PASSWORD, password);
                    SeuMobileUtil.setCurrentUser(user);
                    // The current user is set before XMPP starts and before the callback sees the
                    // user.
                    XMPPManager.getInstance().start();
                    if (callback != null) {
                        callback.onSuccess(user);
                    }
                } else if (callback != null) {
                    // The failure reason is the server's reason when it sends one, otherwise a
                    // fixed message.
                    callback.onFailure(response == null ? "登录失败" : response.optString("reason", "登录失败"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (callback != null) {
                    // A network failure always reports the same fixed message, and the error body
                    // is not used.
                    callback.onFailure("网络连接失败，请检查网络");
                }
            }
        });
    }

    /** Renews the session of the current user with the stored credentials. */
    public void checkAuth(LoginCallback callback) {
        PreferenceUtil pref = PreferenceUtil.getInstance(SeuMobileUtil.getContext());
        String loginName = pref.queryPersistSysString(LOGIN_NAME);
        // Renewal needs both a current user and a saved login name; otherwise the callback fails
        // at once and no request is sent.
        if (SeuMobileUtil.getCurrentUser() == null || loginName.length() == 0) {
            if (callback != null) {
                callback.onFailure("请先登录");
            }
            return;
        }
        // Renewal goes through login, so a successful renewal saves the same credentials again and
        // starts XMPP again.
        login(loginName, pref.queryPersistSysString(LOGIN_PASSWORD), callback);
    }

    /** Drops the session: the cookie goes, the stored credentials stay for checkAuth. */
    public void clearAuth() {
        String base = Urls.URL_APP_STORE;
        // An empty value with Max-Age=0 expires the session cookie. The saved name and password
        // are left in place.
        SeuMobileUtil.getCookieManager().setCookie(base, SESSION_COOKIE + "=; Max-Age=0");
        SeuLogUtil.debug("LoginService", "auth cleared");
    }

    /** The portal's session token, or null when there is no session. */
    public String getSessionToken() {
        String cookies = SeuMobileUtil.getCookieManager().getCookie(Urls.URL_APP_STORE);
        if (cookies == null) {
            return null;
        }
        // Each "name=value" pair is split only at its first "=", so "a=1; JSESSIONID=x=y" gives
        // "x=y". A cookie with an empty value counts as no session.
        for (String cookie : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(SESSION_COOKIE) && pair[1].length() > 0) {
                return pair[1];
            }
        }
        return null;
    }
}
