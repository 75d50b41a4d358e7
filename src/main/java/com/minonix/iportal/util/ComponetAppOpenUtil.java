/*
 * Opens an app that was chosen in the card manager. While Urls.SetCommponet is 1, it first fetches
 * the app's details and installs it with its card definitions. It then places the requested card
 * on the home page and opens the app. That flag, and ComponentConfigActivity.isStartCompont, are
 * each cleared on first use, so the extra steps happen once per request. In every other case the
 * app is opened through AppCollectUtil directly.
 */
package com.minonix.iportal.util;

import android.app.Activity;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.component.ComponentConfigActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.user.UserComponent;
import com.minonix.iportal.event.RefreshAddCardEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.sql.SQLException;
import java.util.List;

/**
 * Opens an app from the card manager. With Urls.SetCommponet 1 (set just before) the app is
 * first installed with its cards (their definitions come with the app's details), the card the
 * manager asked for (ComponentConfigActivity.ComponetName) is put on the home page after the
 * others, and the manager is told to reload its lists (RefreshAddCardEvent 1).
 */
public class ComponetAppOpenUtil {

    private final Activity activity;

    private ComponetAppOpenUtil(Activity activity) {
        this.activity = activity;
    }

    /**
     * A new instance is made on every call. Each one only carries the activity.
     */
    public static ComponetAppOpenUtil getInstance(Activity activity) {
        return new ComponetAppOpenUtil(activity);
    }

    public void open(final CacheApp app) {
        if (Urls.SetCommponet != 1) {
            AppCollectUtil.getInstance(activity).open(app);
            return;
        }
        // The flag is cleared before the request goes out, so a second tap does not repeat the
        // install.
        Urls.SetCommponet = 0;
        RequestParams params = new RequestParams();
        params.put("id", app.getAppId());
        SeuHttpClient.getClient().post(Urls.Query_AppDetails_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Both response and data are null-checked, so a body-less success simply skips the
                // install.
                JSONObject data = response == null ? null : response.optJSONObject("data");
                if ("1".equals(response == null ? null : response.optString("result")) && data != null
                        && data.optJSONObject("component") != null) {
                    app.setJson(data.optJSONObject("component").toString());
                    AppOperationUtil.installVirtualApp(app);
                    addCard(app);
                }
                // The app is opened whether or not the install and card step ran, and also on
                // failure below.
                AppCollectUtil.getInstance(activity).open(app);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                AppCollectUtil.getInstance(activity).open(app);
            }
        });
    }

    // the asked-for card of the app on the home page, after the user's other cards
    private void addCard(CacheApp app) {
        // Without the card-manager flag, nothing is placed and no refresh event is posted.
        if (!ComponentConfigActivity.isStartCompont) {
            return;
        }
        ComponentConfigActivity.isStartCompont = false;
        try {
            Dao<Component, Long> comDao = DBHelper.getInstance(activity).getComponentDao();
            // Cards are matched by the app's origin id together with the card name the manager
            // stored.
            List<Component> cards = comDao.queryBuilder().where().eq("appId", app.getOrginAppId())
                    .and().eq("name", ComponentConfigActivity.ComponetName).query();
            for (Component card : cards) {
                // The maximum sort is queried again for each matching card before it is given max
                // + 1.
                int sort = AppOperationUtil.queryMaxSort() + 1;
                card.setState(1);
                card.setSort(sort);
                comDao.update(card);
                UserComponent userCom = AppOperationUtil.queryUserCom(card.getComId());
                // A missing user-card entry is created from the card. An existing one is reused
                // and moved onto the home page at the same sort.
                if (userCom == null) {
                    userCom = new UserComponent(card);
                }
                userCom.setIndex(true);
                userCom.setSort(sort);
                AppOperationUtil.createUserCom(userCom);
            }
        } catch (SQLException e) {
            SeuLogUtil.error(e);
        }
        // The refresh event is posted even when no card matched or the database failed, so the
        // manager always reloads.
        EventBus.getDefault().post(new RefreshAddCardEvent(1));
    }
}
