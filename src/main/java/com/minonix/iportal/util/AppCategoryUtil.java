/*
 * Fetches the app categories under one parent id, writes them to the database and reports them
 * through QueryNetListener. queryCategorys posts the request; its handler parses the categories
 * with their second-level groups, replaces the stored rows through save and passes the fresh list
 * to answer. Any failure falls back to stored. answer is the single way out: it puts the
 * collected-apps entry first and calls the listener.
 */
package com.minonix.iportal.util;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.AppCategory;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.SecondCategory;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.Header;

/**
 * The app centre's categories. queryCategorys asks the portal for the categories under parentId
 * (each with its second-level groups), stores them (tbl_AppCategory, tbl_SecondCategory) and
 * hands them to the listener. When the portal cannot be asked the stored ones are handed, or null
 * when none are stored. The user's collected apps, if any, come first as category -1.
 */
public class AppCategoryUtil {

    public interface QueryNetListener {
        void onQueryNet(List<AppCategory> categorys);
    }

    /**
     * Used only to open the database.
     */
    private final Context context;
    private final int parentId;
    private QueryNetListener queryNetListener;

    public AppCategoryUtil(Context context, int parentId) {
        this.context = context;
        this.parentId = parentId;
    }

    public void setQueryNetListener(QueryNetListener queryNetListener) {
        this.queryNetListener = queryNetListener;
    }

    public void queryCategorys() {
        RequestParams params = new RequestParams();
        params.put("parentId", parentId);
        // The request is marked as needing login only when a user is logged in.
        params.setNeedLogin(SeuMobileUtil.getCurrentUser() != null);
        SeuHttpClient.getClient().post(Urls.Query_App_Category_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // Any result other than "1" is logged with the reply's reason and falls
                    // through to the stored list.
                    if (response != null && "1".equals(response.getString("result"))) {
                        List<AppCategory> categorys = new ArrayList<>();
                        List<SecondCategory> seconds = new ArrayList<>();
                        JSONArray data = response.getJSONArray("data");
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject obj = data.getJSONObject(i);
                            AppCategory category = new AppCategory();
                            // categoryId and name are required: a missing one throws, the catch
                            // logs it and the stored list is used; sort defaults to 0.
                            category.setCategoryId(obj.getLong("categoryId"));
                            category.setName(obj.getString("name"));
                            category.setSort(obj.optInt("sort"));
                            categorys.add(category);
                            // secondCategorys is optional; each child takes its parent's
                            // categoryId.
                            JSONArray children = obj.optJSONArray("secondCategorys");
                            for (int k = 0; children != null && k < children.length(); k++) {
                                JSONObject child = children.getJSONObject(k);
                                SecondCategory second = new SecondCategory();
                                second.setSecondCategoryId(child.getLong("secondCategoryId"));
                                second.setParentId(category.getCategoryId());
                                second.setName(child.getString("name"));
                                second.setSort(child.optInt("sort"));
                                seconds.add(second);
                            }
                        }
                        // save runs before answer, so the collected-apps entry that answer inserts
                        // is never written; the fresh list goes out in server order, while stored
                        // sorts by sort.
                        save(categorys, seconds);
                        answer(categorys);
                        return;
                    }
                    SeuLogUtil.error("AppCategoryUtil", response == null ? "no reply" : response.optString("reason"));
                } catch (Exception e) {
                    SeuLogUtil.error(e);
                }
                // Reached after a result other than "1" or after any exception, a failing save
                // included.
                answer(stored());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // A network failure also falls back to the stored categories.
                answer(stored());
            }
        });
    }

    // the categories with the collected apps first; null stays null
    private void answer(List<AppCategory> categorys) {
        // The -1 entry is added only when the user has collected apps, and never to a null list;
        // with nothing stored the listener gets null even if apps are collected.
        if (categorys != null) {
            List<CacheApp> collects = AppCollectUtil.listCollect();
            if (!collects.isEmpty()) {
                AppCategory collect = new AppCategory();
                collect.setCategoryId(-1);
                collect.setName("我的收藏");
                categorys.add(0, collect);
            }
        }
        if (queryNetListener != null) {
            queryNetListener.onQueryNet(categorys);
        }
    }

    private void save(List<AppCategory> categorys, List<SecondCategory> seconds) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        Dao<AppCategory, Long> categoryDao = helper.getAppCategoryDao();
        Dao<SecondCategory, Long> secondDao = helper.getSecondCategoryDao();
        // Both tables are emptied before inserting, so categories the server no longer returns
        // disappear.
        categoryDao.deleteBuilder().delete();
        secondDao.deleteBuilder().delete();
        for (AppCategory category : categorys) {
            categoryDao.createOrUpdate(category);
        }
        for (SecondCategory second : seconds) {
            secondDao.createOrUpdate(second);
        }
    }

    // the stored categories in their order, or null when none are stored
    private List<AppCategory> stored() {
        try {
            List<AppCategory> categorys = DBHelper.getInstance(context).getAppCategoryDao()
                    .queryBuilder().orderBy("sort", true).query();
            // An empty table gives null, the same as a read error.
            return categorys.isEmpty() ? null : categorys;
        } catch (SQLException e) {
            SeuLogUtil.error(e);
            return null;
        }
    }
}
