/*
 * Checks the current Wi-Fi name against the campus one, and fetches the campus session info and
 * turns its JSON into a WifiResponse. getInfo answers its Callback once per request. It gives code
 * 0 with the parsed response, or code 1 with a null value when the request fails or the reply has
 * no JSON body.
 */
package com.minonix.iportal.service.net;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.NetWorkUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.Urls;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * The campus network: whether the phone is on its Wi-Fi, and the user's session on it (whether
 * the account is online there and since when), from the campus network's user info.
 */
public class WifiService {

    /** The campus Wi-Fi's name. */
    public static final String CAMPUS_SSID = "NJU-WLAN";

    public interface Callback {
        void onResult(Result result);
    }

    /** code 0: value is the WifiResponse; otherwise the info could not be had. */
    public static class Result {
        /**
         * Callers read these public fields directly and cast value to WifiResponse when code is 0.
         */
        public int code;
        public Object value;

        Result(int code, Object value) {
            this.code = code;
            this.value = value;
        }
    }

    /** The campus network's answer: reply_code 0 when the account is online. */
    public static class WifiResponse {
        private int reply_code;
        private UserInfo userinfo;

        public int getReply_code() {
            return reply_code;
        }

        public UserInfo getUserinfo() {
            return userinfo;
        }
    }

    public static class UserInfo {
        private long acctstarttime;

        /** When the session began (ms). */
        public long getAcctstarttime() {
            return acctstarttime;
        }
    }

    public static boolean isConnectNju(Context context) {
        // Comparing from the constant makes a null Wi-Fi name give false instead of throwing.
        return CAMPUS_SSID.equals(NetWorkUtil.getWifiName(context));
    }

    public void getInfo(final Callback callback) {
        SeuHttpClient.getClient().get(Urls.WifiUserInfo_URL, new RequestParams(), new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // A success with no JSON body is reported like a failure, with code 1.
                if (response == null) {
                    callback.onResult(new Result(1, null));
                    return;
                }
                WifiResponse wifi = new WifiResponse();
                // A missing reply_code defaults to 1, which does not count as online.
                wifi.reply_code = response.optInt("reply_code", 1);
                // userinfo is never null in a parsed answer. Without a userinfo object,
                // acctstarttime stays 0.
                wifi.userinfo = new UserInfo();
                JSONObject info = response.optJSONObject("userinfo");
                if (info != null) {
                    wifi.userinfo.acctstarttime = info.optLong("acctstarttime");
                }
                callback.onResult(new Result(0, wifi));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // Any failed request gives code 1 and a null value.
                callback.onResult(new Result(1, null));
            }
        });
    }
}
