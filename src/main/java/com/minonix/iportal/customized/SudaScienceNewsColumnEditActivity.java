/*
 * Screen for editing the user's science-news column subscriptions: it shows the columns already on
 * the navigation bar through a static list held by the all-column adapter, and a list of sites
 * with the columns the user has not yet chosen. On create it reads the navigation columns from the
 * local database in the background, and separately asks the server for a site id, then fetches
 * every site and column for that id. It displays only the unchecked columns and rewrites the local
 * option and site tables from the response. While the screen is started, EventBus events from the
 * adapters drive the edits; type 3 rewrites the navigation table and then syncs it to the server
 * by fetching the site id again and calling saveColumns. Close, back and a type 5 event all finish
 * with RESULT_OK and a "selectId" extra.
 */
package com.minonix.iportal.customized;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SeuMobileApplication;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.ScienceNavigationRss;
import com.minonix.iportal.db.news.ScienceRssOption;
import com.minonix.iportal.db.news.ScienceSiteCategory;
import com.minonix.iportal.event.SudaScienceNewsFreshEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.WrapContentLinearLayoutManager;
import com.minonix.iportal.view.GifMovieView;

import cz.msebera.android.httpclient.Header;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SudaScienceNewsColumnEditActivity extends SudyActivity {

    private RecyclerView allColumnRecyclerView;//可以添加的频道RecyclerView

    private RecyclerView siteRecyclerView;// 站点

    /**
     * Kept as a field only for the all-column list; the site list gets its own
     * WrapContentLinearLayoutManager.
     */
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Starts as the loading animation and is later switched to the newstip or no_data drawable,
     * depending on the server result.
     */
    private GifMovieView emptyView;

    /**
     * Stays visible over the lists until getNewTypeDataFromNet parses a successful response.
     */
    private LinearLayout emptyLayout;

    private LinearLayout addSiteLinearLayout;// 站点

    private SudaScienceAllColumnAdapter allColumnAdapter; // 可以添加的频道适配器

    private SudaScienceSiteAdapter siteAdapter;

    /**
     * Filled lazily by getHelper; some methods call DBHelper.getInstance directly instead of using
     * this field.
     */
    private DBHelper dbHelper;
    //导航栏目表
    private Dao<ScienceNavigationRss, Long> navRssDao;
    //RssOption表（站点下的栏目）
    private Dao<ScienceRssOption, Long> rssOptionDao;
    //站点表
    private Dao<ScienceSiteCategory, Long> siteCategoryDao;

    /**
     * Holds a single entry, "canDrag", that onCreate passes to the all-column adapter.
     */
    private List<String> listData = new ArrayList<>();

    /**
     * Backs siteAdapter, so every refresh clears and refills this same list object instead of
     * replacing it.
     */
    private List<ScienceSiteCategory> siteCategoryData = new ArrayList<ScienceSiteCategory>();

    // 传递过来的参数
    private String selectId;

    /**
     * Returns the cached helper, fetching the shared instance on the first call.
     */
    private DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(activity);
        }
        return dbHelper;
    }

    @Override
    protected void setRootView() {
        super.setRootView();
        // Applies this screen's layout after the base class's own root setup.
        setContentView(R.layout.activity_edit_science_site);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleName(getResources().getString(R.string.all_column));
        // Shows the close action whose click onMenuItemClick handles.
        showTitleRes(R.id.news_close);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Closing hands back the selectId this screen was opened with, unchanged, with RESULT_OK;
        // the base handler still runs afterwards.
        if (item.getItemId() == R.id.news_close) {
            Intent intent = new Intent();
            intent.putExtra("selectId", selectId);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
        return super.onMenuItemClick(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the screen out of edit mode; onKeyDown reads this flag to decide whether Back
        // only leaves edit mode.
        SeuMobileApplication.newsColumnEdit = false;
        // May be null if the caller gave no extra; it is passed back as-is on close or back.
        selectId = getIntent().getStringExtra("selectId");
        allColumnRecyclerView = (RecyclerView) findViewById(R.id.all_column);
        siteRecyclerView = (RecyclerView) findViewById(R.id.site_columns);

        emptyLayout = (LinearLayout) findViewById(R.id.gench_empty_layout);
        addSiteLinearLayout = (LinearLayout) findViewById(R.id.add_site);

        emptyView = (GifMovieView) findViewById(R.id.gench_empty_view);

        siteAdapter = new SudaScienceSiteAdapter(activity, siteCategoryData);
        // 设置adpater
        siteRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(activity));
        siteRecyclerView.setAdapter(siteAdapter);

        emptyView.setMovieResource(R.drawable.iportal_loading);
        // The loading layout stays up until site data arrives; if no user is logged in, no request
        // is made and it stays visible.
        emptyLayout.setVisibility(View.VISIBLE);

        // 使用WrapContentLinearLayoutManager
        layoutManager = new WrapContentLinearLayoutManager(activity);
        allColumnRecyclerView.setLayoutManager(layoutManager);
        // After this listData always holds exactly the one "canDrag" entry.
        if (listData != null) {
            listData.clear();
        }
        listData.add("canDrag");
        allColumnAdapter = new SudaScienceAllColumnAdapter(activity, listData, selectId);
        allColumnRecyclerView.setAdapter(allColumnAdapter);

        // The add-site row appears only for a logged-in user, matching the network calls below,
        // which return early without one.
        if (SeuMobileUtil.getCurrentUser() != null) {
            addSiteLinearLayout.setVisibility(View.VISIBLE);
        } else {
            addSiteLinearLayout.setVisibility(View.GONE);
        }

        // The local read and the site-id request run independently, so either may finish first.
        initData();
        getSiteId();

    }

    private void initData() {
        // From API 16 the read runs on a fresh cached pool, so it does not queue behind other
        // AsyncTasks on the default serial executor.
        if (Build.VERSION.SDK_INT >= 16) {
            new MyReadTask().executeOnExecutor(Executors.newCachedThreadPool());
        } else {
            new MyReadTask().execute();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are received only between onStart and onStop, so edits made while the screen is
        // hidden are not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread. Types 1, 2, 3 and 5 also set the persistent "edited" flag. Type 1
     * appends a column and refreshes only the adapter slot at canPosition; 2 reloads sites from
     * the database; 4 only redraws the site list; 5 returns the event's column id and closes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SudaScienceNewsFreshEvent event) throws SQLException, JSONException {
        if (event.type == 1) {
            PreferenceUtil.getInstance(activity).savePersistSys(SeuMobileUtil.ScienceRssColumnIsEdited, true);
            SudaScienceAllColumnAdapter.navigationRssData.add(event.navigationRss);
            allColumnAdapter.notifyItemChanged(SudaScienceAllColumnAdapter.canPosition);
        } else if (event.type == 2) {
            PreferenceUtil.getInstance(activity).savePersistSys(SeuMobileUtil.ScienceRssColumnIsEdited, true);
            new MyReadSiteTask().execute();
        } else if (event.type == 4) {
            siteAdapter.notifyDataSetChanged();
        } else if (event.type == 5) {
            PreferenceUtil.getInstance(activity).savePersistSys(SeuMobileUtil.ScienceRssColumnIsEdited, true);
            Intent intent = new Intent();
            intent.putExtra("selectId", event.navigationRss.getId());
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else if (event.type == 3) {
            PreferenceUtil.getInstance(activity).savePersistSys(SeuMobileUtil.ScienceRssColumnIsEdited, true);
            List<ScienceNavigationRss> listNa = event.listNa;
            // 用事件带来的栏目重建导航表
            TableUtils.clearTable(getHelper().getConnectionSource(), ScienceNavigationRss.class);

            for (ScienceNavigationRss navigationRss : listNa) {
                try {
                    navRssDao = DBHelper.getInstance(SeuMobileUtil.getContext()).getScienceNavRssDao();
                    navRssDao.createOrUpdate(navigationRss);
                } catch (SQLException e) {
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                }
            }

            siteAdapter.notifyDataSetChanged(); //刷新站点列表

            // Needs the server site id before saving, so the upload itself happens in that
            // request's callback.
            saveRssHasSiteId(listNa);
        }
    }

    /**
     * Does nothing without a logged-in user. It sends each column as {siteId, columnId, name, id}
     * in one JSON array, so two columns give a "subscription" value like [{…},{…}], plus the given
     * siteId, as a GET that needs login.
     */
    final void saveColumns(final List<ScienceNavigationRss> listNa, String siteId) throws JSONException {
        if (SeuMobileUtil.getCurrentUser() == null) {
            return;
        }
        // Past the early return a user is present, so url always ends up as SaveUserSubUrl.
        String url = "";
        if (SeuMobileUtil.getCurrentUser() != null) {
            url = Urls.SaveUserSubUrl;
        }
        JSONArray subscriptionRsscol = new JSONArray();
        for (ScienceNavigationRss navigationRss : listNa) {
            JSONObject obj = new JSONObject();
            obj.put("siteId", navigationRss.getSiteId());
            obj.put("columnId", navigationRss.getColumnId());
            obj.put("name", navigationRss.getName());
            obj.put("id", navigationRss.getId());
            subscriptionRsscol.put(obj);
        }
        RequestParams params = new RequestParams();
        params.add("subscription", subscriptionRsscol.toString());
        params.add("siteId", siteId);
        params.setNeedLogin(true);
        SeuHttpClient.getClient().get(url, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The cache key ends with the text of the boolean, so a logged-in user's key ends
                // in "true".
                PreferenceUtil.getInstance(SudaScienceNewsColumnEditActivity.this.activity).saveCacheUser(SeuMobileUtil.Rss_Main_Science_Column_Time + (SeuMobileUtil.getCurrentUser() != null), System.currentTimeMillis());
                if (response != null) {
                    try {
                        // A result of "1" means the sync worked; any other value shows the failure
                        // toast and logs "reason". A missing field throws and is only logged, with
                        // no toast.
                        if (response.getString("result").equals("1")) {
                            ToastUtil.show("订阅同步成功");
                        } else {
                            ToastUtil.show("订阅同步失败");
                            SeuLogUtil.error("TAG", response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ToastUtil.show("订阅同步失败");
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    /**
     * While in edit mode, Back only leaves edit mode, redraws both lists and consumes the key so
     * the screen stays open; otherwise the key goes on to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (SeuMobileApplication.newsColumnEdit) {
                SeuMobileApplication.newsColumnEdit = false;
                allColumnAdapter.notifyDataSetChanged();
                siteAdapter.notifyDataSetChanged();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Hands back the original selectId like the close action and finishes directly, without the
     * base back handling.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("selectId", selectId);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Posts with empty params; a result of "1" carries the site id as the "data" string, which is
     * passed on to load sites and columns. A null response or a parse error shows no toast.
     */
    private void getSiteId() {
        RequestParams params = new RequestParams();
        SeuHttpClient.getClient().post(Urls.SudaScienceQueryNonGlobalSiteId, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ToastUtil.show("获取站点失败！");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (response != null) {
                    try {
                        if (response.getString("result").equals("1")) {
                            final String siteId = response.getString("data");
                            // Moves the next request onto the UI thread, since its callback
                            // updates views.
                            SudaScienceNewsColumnEditActivity.this.runOnUiThread(() -> getNewTypeDataFromNet(siteId));
                        } else {
                            ToastUtil.show("获取站点出错！");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    /**
     * Repeats the site-id request from getSiteId, but on success it uploads listNa with that id
     * instead of loading columns.
     */
    private void saveRssHasSiteId(final List<ScienceNavigationRss> listNa) {
        RequestParams params = new RequestParams();
        SeuHttpClient.getClient().post(Urls.SudaScienceQueryNonGlobalSiteId, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ToastUtil.show("获取站点失败！");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (response != null) {
                    try {
                        if (response.getString("result").equals("1")) {
                            final String siteId = response.getString("data");
                            SudaScienceNewsColumnEditActivity.this.runOnUiThread(() -> {
                                try {
                                    // A JSON error while building the upload is only printed, and
                                    // nothing is sent.
                                    saveColumns(listNa, siteId);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            });
                        } else {
                            ToastUtil.show("获取站点出错！");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Loads every site and its columns for siteId; without a logged-in user it returns at once,
     * leaving the loading layout shown.
     */
    final void getNewTypeDataFromNet(String siteId) {
        if (SeuMobileUtil.getCurrentUser() == null) {//未登录时不请求
            return;
        }
        String url = "";
        RequestParams params = new RequestParams();
        // The user is known to be present here, so the login flag is always set.
        if (SeuMobileUtil.getCurrentUser() != null) {
            url = Urls.QueryAllSiteAndColumnUrl;
            params.setNeedLogin(true);
        }
        params.put("siteId", siteId);
        SeuHttpClient.getClient().get(url, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                PreferenceUtil.getInstance(getApplicationContext()).saveCacheUser(SeuMobileUtil.Rss_Main_Science_Column_Time + (SeuMobileUtil.getCurrentUser() != null), System.currentTimeMillis());
                Log.e("jyang", "待订阅接口请求");
                if (response != null) {
                    try {
                        if (response.getString("result").equals("1")) {
                            List<ScienceRssOption> allRssOptions = new ArrayList<>();

                            List<ScienceSiteCategory> dataList = new ArrayList<>();
                            List<ScienceSiteCategory> wdDataList = new ArrayList<>();

                            JSONArray data = response.getJSONArray("data");
                            // Each element is one site; empty objects are skipped. A site lacking
                            // "columns" throws, which aborts the whole parse, so neither the list
                            // nor the database changes.
                            for (int i = 0; i < data.length(); i++) {
                                List<ScienceRssOption> rssOptions = new ArrayList<>();
                                JSONObject siteObject = data.getJSONObject(i);
                                if (siteObject == null || siteObject.length() == 0) {
                                    continue;
                                }

                                JSONArray columnsData = siteObject.getJSONArray("columns");
                                for (int j = 0; j < columnsData.length(); j++) {
                                    JSONObject columnObject = columnsData.getJSONObject(j);
                                    ScienceRssOption rssOption = new ScienceRssOption();
                                    // 只保留未选中的栏目
                                    if (columnObject.getBoolean("isChecked")) {
                                        continue;
                                    }

                                    // The row id and columnId both come from "columnId";
                                    // columnType is 2 when "isChange" is true and 1 otherwise.
                                    rssOption.setId(columnObject.getLong("columnId"));
                                    rssOption.setColumnType(columnObject.getBoolean("isChange") ? 2 : 1);
                                    rssOption.setColumnName(columnObject.getString("columnName"));
                                    rssOption.setColumnId(columnObject.getLong("columnId"));
                                    rssOption.setSiteId(siteObject.getLong("siteId"));
                                    rssOption.setUserId(SeuMobileUtil.getCurrentUserId());

                                    rssOptions.add(rssOption);
                                    allRssOptions.add(rssOption);
                                }

                                ScienceSiteCategory siteCategory = new ScienceSiteCategory();
                                ScienceSiteCategory siteCategoryWd = new ScienceSiteCategory();
                                // Only sites with at least one unchecked column are shown. For
                                // example, a site whose 3 columns are all checked is not listed,
                                // yet it is still stored below with an empty child list.
                                if (rssOptions.size() > 0) {
                                    siteCategory.setCategoryId(siteObject.getLong("siteId"));
                                    siteCategory.setName(siteObject.getString("siteName"));
                                    siteCategory.setChildrenColumns(rssOptions);
                                    dataList.add(siteCategory);
                                }

                                // Every site goes into the list written to the database, sharing
                                // the same rssOptions list as the displayed copy.
                                siteCategoryWd.setCategoryId(siteObject.getLong("siteId"));
                                siteCategoryWd.setName(siteObject.getString("siteName"));
                                siteCategoryWd.setChildrenColumns(rssOptions);
                                wdDataList.add(siteCategoryWd);

                            }

                            // Refilled in place because siteAdapter holds this list object.
                            siteCategoryData.clear();
                            siteCategoryData.addAll(dataList);

                            siteAdapter.notifyDataSetChanged(); //刷新站点列表
                            emptyLayout.setVisibility(View.GONE);
                            emptyView.setMovieResource(R.drawable.newstip);

                            // Both writes use the default executor, and the option write then
                            // triggers a re-read of the current user's options.
                            new MyInsertDBTask().execute(allRssOptions);
                            new InsertSiteCategoryDBTask().execute(wdDataList);
                        } else {
                            // On a failed result the loading layout stays visible, showing the
                            // no_data drawable instead.
                            emptyView.setMovieResource(R.drawable.no_data);
                            SeuLogUtil.error(SudaScienceNewsColumnEditActivity.this.TAG, response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }

        });
    }

    /**
     * Assumes rssOptionDao is already set, as MyInsertDBTask does just before calling this. All
     * inserts run as one ORMLite batch, and an exception from any create leaves this method and is
     * caught by the calling task.
     */
    private void insertColumnToRssDB(final List<ScienceRssOption> rssOptions) throws Exception {
        rssOptionDao.callBatchTasks(new Callable<Void>() {
            public Void call() throws Exception {
                for (ScienceRssOption rssOption : rssOptions) {
                    rssOptionDao.create(rssOption);
                }
                return null;
            }
        });
    }

    /**
     * Assumes siteCategoryDao is already set, as InsertSiteCategoryDBTask does just before calling
     * this; it batches the inserts the same way as the column insert.
     */
    private void insertSiteToRssDB(final List<ScienceSiteCategory> siteCategories) throws Exception {
        siteCategoryDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (ScienceSiteCategory siteCategory : siteCategories) {
                    siteCategoryDao.create(siteCategory);
                }
                return null;
            }
        });
    }

    /**
     * @Description:读取站点数据异步任务
     */
    class MyReadSiteTask extends AsyncTask<Object, Integer, List<ScienceSiteCategory>> {

        @Override
        protected List<ScienceSiteCategory> doInBackground(Object... params) {
            List<ScienceSiteCategory> dataList = new ArrayList<>();
            try {
                siteCategoryDao = getHelper().getScienceSiteCategoryDao();
                dataList = siteCategoryDao.queryForAll();
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            return dataList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<ScienceSiteCategory> listData) {
            List<ScienceSiteCategory> dataList = new ArrayList<>();
            try {
                for (ScienceSiteCategory siteNav : listData) {
                    rssOptionDao = getHelper().getScienceRssOptionDao();
                    List<ScienceRssOption> queryForAll = rssOptionDao.queryBuilder().where()
                            .eq("siteId", siteNav.getCategoryId()).and()
                            .eq("userId", "" + SeuMobileUtil.getCurrentUserId()).query();

                    ScienceSiteCategory siteCategory = new ScienceSiteCategory();
                    if (queryForAll.size() > 0) {
                        siteCategory.setCategoryId(siteNav.getCategoryId());
                        siteCategory.setName(siteNav.getName());
                        siteCategory.setChildrenColumns(queryForAll);

                        dataList.add(siteCategory);
                    }
                }

                siteCategoryData.clear();
                siteCategoryData.addAll(dataList);

                siteAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            super.onPostExecute(listData);
        }

        /**
         * Reads the current user's highest "sort" from the navigation table with raw SQL and
         * returns 0 if the query throws; the long result is narrowed to int.
         */
        public int queryMaxSort() {
            long sort = 0;
            try {
                navRssDao = DBHelper.getInstance(SeuMobileUtil.getContext()).getScienceNavRssDao();
                sort = navRssDao.queryRawValue("select max(sort) from t_m_science_navigationrss where userId=?", "" + SeuMobileUtil.getCurrentUserId());

            } catch (SQLException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            return (int) sort;
        }

    }

    /**
     * @Description:读取当前用户栏目异步任务
     */
    class MyReadColumnToRssTask extends AsyncTask<Object, Integer, List<ScienceRssOption>> {

        @Override
        protected List<ScienceRssOption> doInBackground(Object... params) {
            List<ScienceRssOption> dataList = new ArrayList<>();
            try {
                rssOptionDao = getHelper().getScienceRssOptionDao();
                dataList = rssOptionDao.queryBuilder().where()
                        .eq("userId", "" + SeuMobileUtil.getCurrentUserId()).query();
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            return dataList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<ScienceRssOption> listData) {
            super.onPostExecute(listData);
        }

        /**
         * Same raw max(sort) lookup as in MyReadSiteTask, also returning 0 on error.
         */
        public int queryMaxSort() {
            long sort = 0;
            try {
                navRssDao = DBHelper.getInstance(SeuMobileUtil.getContext()).getScienceNavRssDao();
                sort = navRssDao.queryRawValue("select max(sort) from t_m_science_navigationrss where userId=?", "" + SeuMobileUtil.getCurrentUserId());

            } catch (SQLException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            return (int) sort;
        }

    }


    /**
     * @Description:站点数据入库异步任务
     */
    class InsertSiteCategoryDBTask extends AsyncTask<Object, Integer, List<ScienceSiteCategory>> {

        @Override
        protected List<ScienceSiteCategory> doInBackground(Object... params) {
            List<ScienceSiteCategory> siteCategories = (List<ScienceSiteCategory>) params[0];
            try {
                TableUtils.clearTable(getHelper().getConnectionSource(), ScienceSiteCategory.class);

                siteCategoryDao = getHelper().getScienceSiteCategoryDao();
                insertSiteToRssDB(siteCategories);
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            return siteCategories;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<ScienceSiteCategory> listData) {
            super.onPostExecute(listData);
        }

    }

    /**
     * @Description:栏目数据入库异步任务
     */
    class MyInsertDBTask extends AsyncTask<Object, Integer, List<ScienceRssOption>> {

        @Override
        protected List<ScienceRssOption> doInBackground(Object... params) {
            List<ScienceRssOption> rssOptions = (List<ScienceRssOption>) params[0];
            try {
                TableUtils.clearTable(getHelper().getConnectionSource(), ScienceRssOption.class);

                rssOptionDao = getHelper().getScienceRssOptionDao();
                insertColumnToRssDB(rssOptions);
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            return rssOptions;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<ScienceRssOption> listData) {
            // Starts the per-user option read only after the write has finished.
            new MyReadColumnToRssTask().execute();
            super.onPostExecute(listData);
        }

    }


    /**
     * @Description:读取导航栏目异步任务
     */
    class MyReadTask extends AsyncTask<Object, Integer, List<ScienceNavigationRss>> {

        @Override
        protected List<ScienceNavigationRss> doInBackground(Object... params) {
            List<ScienceNavigationRss> dataList = new ArrayList<>();
            try {
                navRssDao = getHelper().getScienceNavRssDao();
                dataList = navRssDao.queryBuilder().where().ne("id", 0).and().eq("isShowNav", 1).and().eq("userId", "" + SeuMobileUtil.getCurrentUserId()).query();
                if (SudaScienceAllColumnAdapter.navigationRssData != null) {
                    SudaScienceAllColumnAdapter.navigationRssData.clear();
                }
                SudaScienceAllColumnAdapter.navigationRssData.addAll(dataList);
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            return dataList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<ScienceNavigationRss> listRss) {
            // 通知所有可以添加的栏目
            allColumnAdapter.notifyItemChanged(SudaScienceAllColumnAdapter.canPosition);
        }

    }
}
