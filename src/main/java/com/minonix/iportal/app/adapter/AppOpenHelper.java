/*
 * Opens a tapped app, called by AppRecommendAdapter for each grid cell. The login check runs
 * before anything else. Web and local-HTML apps then go straight to WebAppActivity. Any other app
 * has its testVersion parsed as JSON: when it names an id, that app's details are fetched from the
 * portal and opened; otherwise the app itself is opened by AppCollectUtil.
 */
package com.minonix.iportal.app.adapter;

import android.content.Context;
import android.content.Intent;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.WebAppActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.AppCollectUtil;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;

/**
 * Opens an app tapped in the app centre's lists, as the app screens do: an app whose auth type is
 * not 2, 3 or 5 needs a login (the login screen opens instead); URL and local-HTML apps open in
 * WebAppActivity; other apps open through AppCollectUtil, their test version's details first when
 * testVersion names one.
 */
class AppOpenHelper {

    static void open(Context context, CacheApp app) {
        // Auth types 2, 3 and 5 open without a user; any other type with no user shows the login
        // screen and opens nothing.
        if (app.getAuthType() != 2 && app.getAuthType() != 3 && app.getAuthType() != 5
                && SeuMobileUtil.getCurrentUser() == null) {
            SeuMobileUtil.startLoginActivity(context);
            return;
        }
        if (app.getType() == MicroApp.AppType_URL || app.getType() == MicroApp.AppType_LocalHtml) {
            Intent intent = new Intent(context, WebAppActivity.class);
            // The whole app object goes to WebAppActivity as the "app" extra.
            intent.putExtra("app", app);
            context.startActivity(intent);
            return;
        }
        try {
            JSONObject test = new JSONObject(app.getTestVersion());
            if (test.has("id")) {
                // The id is read as a string and parsed to a long; a non-numeric id throws, is
                // logged below, and nothing opens.
                openDetails(context, Long.parseLong(test.getString("id")));
            } else {
                AppCollectUtil.getInstance(context).open(app);
            }
        } catch (Exception e) {
            // Any parse or open error ends here: it is logged and nothing opens.
            SeuLogUtil.error(e);
        }
    }

    // the app's details from the portal, then open it
    private static void openDetails(Context context, long id) {
        RequestParams params = new RequestParams();
        params.put("id", id);
        SeuHttpClient.getClient().post(Urls.Query_AppDetails_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (response != null && "1".equals(response.getString("result"))) {
                        // Starts from the cached row for this id when there is one, so fields the
                        // response leaves out keep their cached values.
                        CacheApp app = DBHelper.getInstance(context).getCacheAppDao().queryForId(id);
                        if (app == null) {
                            app = new CacheApp();
                        }
                        // The response fills the object, which is then opened; it is not written
                        // back to the cache here.
                        JSONObjectUtil.setApp(response.getJSONObject("data"), app);
                        AppCollectUtil.getInstance(context).open(app);
                    } else if (response != null) {
                        SeuLogUtil.error("AppOpenHelper", response.optString("reason"));
                    }
                } catch (Exception e) {
                    SeuLogUtil.error(e);
                }
            }
        });
    }
}
