/*
 * Posts one points request for the current user, tagged with the action type and app id, and
 * reports the result. On success the service's message is shown as a toast; otherwise the
 * service's error text goes to the log. There is no retry and no return value, so callers fire and
 * forget.
 */
package com.minonix.iportal.customized;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Earns the user points at the points service for something done in the app (type 3: opening
 * an app). Same service and reply as the points centre (IntegralActivity).
 */
public class IntegralObtainUtil {

    public static void obtainIntegral(Context context, int type, long appId) {
        User user = SeuMobileUtil.getCurrentUser();
        // Without a signed-in user, no request is sent.
        if (user == null) {
            return;
        }
        RequestParams params = new RequestParams();
        params.put("loginName", user.getLoginName());
        params.put("_p", "YXM9MiZwPTEmbT1OJg__");
        params.put("act", 1);
        params.put("type", type);
        params.put("appId", appId);
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.ObtainIntegralUrl, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (response == null) {
                    return;
                }
                if ("0".equals(response.optString("resultCode"))) {
                    String message = response.optString("data");
                    // optString returns an empty string when data is missing, so a success without
                    // a message shows no toast.
                    if (message.length() > 0) {
                        ToastUtil.show(message);
                    }
                } else {
                    // Any resultCode other than "0" is only logged; the user sees nothing.
                    SeuLogUtil.error("IntegralObtainUtil", response.optString("errorMsg"));
                }
            }
        });
    }
}
