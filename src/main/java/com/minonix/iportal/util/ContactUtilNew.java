/*
 * Downloads the contact directory and stores it locally. initContactFomeNet throttles requests
 * with a cached timestamp. On a result of "1" it hands the data to save on a new thread. save
 * replaces departments and department links in one batch and merges people into the user table.
 * Only after the batch succeeds does it store the time and post ContactInitCompleteEvent("1"), so
 * a failed save leaves the throttle open for the next call.
 */
package com.minonix.iportal.util;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.contact.Department;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.event.ContactInitCompleteEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The contact directory: downloads the departments and their people (Urls.QueryContact_URL) into
 * t_m_department, t_m_dept_user and t_m_user, where the directory screens read them, and posts
 * ContactInitCompleteEvent("1") once they are stored.
 */
public class ContactUtilNew {
    /** Cache key of the time the directory was last stored. */
    public static final String CONTACT_INIT_TIME = "contact_init_time";

    /**
     * Loads the directory for the signed-in user. Unless force is set, a directory stored in the
     * last thirty minutes is kept as it is.
     */
    public static void initContactFomeNet(Context context, boolean force) {
        // Nothing is loaded without a signed-in user.
        if (SeuMobileUtil.getCurrentUser() == null) {
            return;
        }
        final Context app = context.getApplicationContext();
        // If no time was ever stored, the cached value is 0, which is far more than thirty minutes
        // ago, so the load goes ahead.
        if (!force && DateUtil.isInThreetyMinutes(PreferenceUtil.getInstance(app).queryCacheUserLong(CONTACT_INIT_TIME))) {
            return;
        }
        RequestParams params = new RequestParams();
        params.setNeedLogin(true);
        // Only onSuccess is overridden, so a failed request just leaves the stored directory as it
        // is.
        SeuHttpClient.getClient().post(Urls.QueryContact_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (response != null && "1".equals(response.getString("result"))) {
                        final JSONObject data = response.getJSONObject("data");
                        // Saving runs on its own thread, away from the response callback.
                        new Thread(() -> save(app, data)).start();
                    } else if (response != null) {
                        // A reply with a result other than "1" is only logged with its reason.
                        SeuLogUtil.error("ContactUtilNew", response.optString("reason"));
                    }
                } catch (JSONException e) {
                    SeuLogUtil.error(e);
                }
            }
        });
    }

    /**
     * Replaces the departments and the department members; people already stored (the signed-in
     * user among them) keep their other fields.
     */
    private static void save(Context app, JSONObject data) {
        try {
            DBHelper helper = DBHelper.getInstance(app);
            final Dao<Department, Long> deptDao = helper.getDepartmentDao();
            final Dao<User, Long> userDao = helper.getUserDao();
            final JSONArray depts = data.getJSONArray("departments");
            final JSONArray users = data.getJSONArray("users");
            // The deletes and the inserts run inside one batch task. A missing department id or
            // name throws and ends it.
            deptDao.callBatchTasks(() -> {
                deptDao.executeRaw("delete from t_m_department");
                deptDao.executeRaw("delete from t_m_dept_user");
                for (int i = 0; i < depts.length(); i++) {
                    JSONObject jo = depts.getJSONObject(i);
                    Department d = new Department();
                    d.setId(jo.getLong("id"));
                    d.setName(jo.getString("name"));
                    d.setParentId(jo.optLong("parentId"));
                    d.setPath(jo.optString("path"));
                    // createOrUpdate is used here even though the table was just emptied.
                    deptDao.createOrUpdate(d);
                }
                for (int i = 0; i < users.length(); i++) {
                    JSONObject jo = users.getJSONObject(i);
                    long id = jo.getLong("id");
                    // An existing user row is loaded first, so fields this reply does not carry
                    // are kept.
                    User u = userDao.queryForId(id);
                    if (u == null) {
                        u = new User();
                        u.setId(id);
                    }
                    u.setLoginName(jo.optString("loginName"));
                    u.setUserName(jo.optString("userName"));
                    // A phone that is absent is stored as null rather than an empty string.
                    u.setMobilePhone(jo.has("mobilePhone") ? jo.getString("mobilePhone") : null);
                    u.setTelephone(jo.has("telephone") ? jo.getString("telephone") : null);
                    u.setPinyin(jo.optString("pinyin"));
                    u.setOrgId(jo.optLong("deptId"));
                    userDao.createOrUpdate(u);
                    // The link row stores deptId as text. A user without deptId gets an empty
                    // value here and 0 as org id.
                    deptDao.executeRaw("insert into t_m_dept_user (userId, deptId) values (?, ?)",
                            String.valueOf(id), jo.optString("deptId"));
                }
                return null;
            });
            // The timestamp is written only after the batch returns, so an exception skips both it
            // and the event.
            PreferenceUtil.getInstance(app).saveCacheUser(CONTACT_INIT_TIME, System.currentTimeMillis());
            EventBus.getDefault().post(new ContactInitCompleteEvent("1"));
        } catch (Exception e) {
            SeuLogUtil.error(e);
        }
    }
}
