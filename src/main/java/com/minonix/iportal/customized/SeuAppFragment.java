/*
 * Shows the portal's apps in a four-column grid grouped under category headers, and opens an app
 * when it is tapped. Loading runs as a chain: fetchAppFromNet downloads the app list, and
 * MyInsertDBTask replaces the t_m_cacheapp table with it off the main thread. Then
 * fetchAppCategoryData loads the categories, and queryChildrenApps fills each one from that table
 * or from the collected apps. The static isNeedGetNet flag sets the order: while it is false, the
 * network list comes first and categories follow. Once it is true, cached data is shown first and
 * a network refresh follows without reloading categories. appCategoryData is shared with the
 * adapter, so changes to it appear only after a notify call.
 */
package com.minonix.iportal.customized;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.WebAppActivity;
import com.minonix.iportal.app.adapter.RecyGridSpacingItem;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.DBQueryUtil;
import com.minonix.iportal.db.app.AppCategory;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.search.SingleSearchActivity;
import com.minonix.iportal.util.AppCategoryUtil;
import com.minonix.iportal.util.AppCollectUtil;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.sectionedrv.SectionedSpanSizeLookup;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the adapter's click callback so that taps on grid items reach preOpenApp.
 */
public class SeuAppFragment extends SudyFragment implements SeuAppSectionedAdapter.OnItemClickCallBack {
    private RecyclerView mSeuAppRecyclerView;
    private Context mCtx;

    /**
     * Fetched again from DBHelper right before each use, both on the background insert thread and
     * in the details callback.
     */
    private Dao<CacheApp, Long> cappDao;
    private SeuAppSectionedAdapter adapter;
    /**
     * Handle of the latest app-list request, kept so that a new fetch can cancel one that is still
     * running.
     */
    private RequestHandle requestHandle;

    /**
     * The adapter is given this same list object, so the fragment only clears and refills it and
     * never replaces it.
     */
    private List<AppCategory> appCategoryData = new ArrayList<>();
    private Toolbar mToolBar;//标题栏
    private ImageView searchIv;
    /**
     * Never changes from 0 in this class, so every request starts from the beginning.
     */
    private long beginIndex = 0;
    private String mPageName;

    /**
     * Static, so every instance shares it and it outlives the fragment. When true, categories are
     * loaded from the cache before the network refresh; when false, the network list is fetched
     * first.
     */
    public static boolean isNeedGetNet;
    private GifMovieView mEmptyView;
    private LinearLayout emptyLayout;

    public static SeuAppFragment newInstance() {
        return new SeuAppFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.mCtx = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sends one Umeng custom event each time the fragment is created.
        Map<String, Object> mapTmp = new HashMap<>();
        mapTmp.put("className", "SeuAppFragment");
        mapTmp.put("eventId", "app");
        mapTmp.put("value", "应用模块");
        MobclickAgent.onEventObject(activity, "app", mapTmp);
        // Produces "fragment 1"; onResume and onPause pass this same name so that Umeng can pair
        // the page start with the page end.
        mPageName = String.format(Locale.getDefault(), "fragment %d", 1);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(mPageName);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(mPageName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_seu_app, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mToolBar = view.findViewById(R.id.toolbar_img);
        //判断是否有标题栏，若无则使用本色。
        if (!PreferenceUtil.getInstance(mCtx).queryPersistSysBoolean(SeuMobileUtil.isImgaeToolbar)) {
            mToolBar.setBackgroundResource(R.color.primaryColor);
        }

        searchIv = view.findViewById(R.id.search_iv);
        mEmptyView = view.findViewById(R.id.empty_iv);
        emptyLayout = view.findViewById(R.id.empty_layout);
        mSeuAppRecyclerView = view.findViewById(R.id.seu_app_rv);
        adapter = new SeuAppSectionedAdapter(mCtx, appCategoryData);
        // Four columns per row; the spacing decoration below uses the same count.
        GridLayoutManager layoutManager = new GridLayoutManager(mCtx, 4);
        layoutManager.setSpanSizeLookup(new SectionedSpanSizeLookup(adapter, layoutManager));
        mSeuAppRecyclerView.addItemDecoration(new RecyGridSpacingItem(4, 10, false));
        mSeuAppRecyclerView.setLayoutManager(layoutManager);
        mSeuAppRecyclerView.setAdapter(adapter);
        adapter.setOnItemClickCallBack(this);

        // Starts on the loading animation. The grid becomes visible only when
        // MyInsertDBTask.onPostExecute reports a non-empty list, and failures switch to the
        // no-data image.
        showLoadingOrEmptyView(true, false);

        searchIv.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), SingleSearchActivity.class);
            intent.putExtra("category", "3");
            SeuAppFragment.this.startActivity(intent);
        });

        initApp();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            //判断是否有标题栏，若无则使用本色。
            if (!PreferenceUtil.getInstance(mCtx).queryPersistSysBoolean(SeuMobileUtil.isImgaeToolbar)) {
                mToolBar.setBackgroundResource(R.color.primaryColor);
            } else {
                mToolBar.setBackgroundResource(R.color.transparent);
            }
            // Reads the persisted flag, which queryChildrenApps sets to true, so later showings
            // take the cached-categories-first path.
            isNeedGetNet = PreferenceUtil.getInstance(activity).queryCacheSysBoolean(SeuMobileUtil.isNeedGetNet);
            initApp();
        }
    }

    /**
     * 应用初始化的时候

     * 当本地没有应用,则直接联网检查
     */
    private void initApp() {
        // With no network, neither branch runs and the current view stays, for example the loading
        // animation set in onViewCreated.
        if ((!isNeedGetNet) && NetWorkHelper.isNetworkAvailable(activity)) {
            fetchAppFromNet();
        } else if (isNeedGetNet && NetWorkHelper.isNetworkAvailable(activity)) {
            fetchAppCategoryData();//获取完应用分类之后，会获取相应的children
        }
    }

    /**
     * 获取应用的分类

     */
    private void fetchAppCategoryData() {
        AppCategoryUtil categoryUtil = new AppCategoryUtil((SudyActivity) mCtx, 0);
        categoryUtil.setQueryNetListener(data -> {
            // Replaces the shared list in place so the adapter sees the new categories, then fills
            // each category's apps.
            if (data != null && data.size() != 0) {
                appCategoryData.clear();
                appCategoryData.addAll(data);
                adapter.notifyDataSetChanged();
                queryChildrenApps();
            } else if (data != null && data.isEmpty()) {
                showLoadingOrEmptyView(false, true);
            } else {
                // On a failure while the flag is true, the flag is reset so fetchAppFromNet's insert
                // task loads categories once more. Target type 319 skips that refetch and only shows
                // the empty view.
                if (isNeedGetNet && Urls.TargetType != 319) {
                    fetchAppFromNet();
                }
                isNeedGetNet = false;
                showLoadingOrEmptyView(false, true);
            }
        });
        // Starts the query; the result comes back through the listener set above.
        categoryUtil.queryCategorys();
    }

    /**
     * 从网络获取应用数据

     */
    private void fetchAppFromNet() {
        // Only one app-list request is kept in flight; an unfinished one is cancelled before a new
        // one is sent.
        if (requestHandle != null && !requestHandle.isFinished()) {
            requestHandle.cancel(true);
        }
        String queryAllAppUrl;
        RequestParams params = new RequestParams();
        // A logged-in user gets the full index URL with login required, while an anonymous user
        // gets the anonymous URL.
        if (SeuMobileUtil.getCurrentUser() != null) {
            queryAllAppUrl = Urls.Query_Index_App_URL;
            params.setNeedLogin(true);
        } else {
            queryAllAppUrl = Urls.Query_Index_App_Anony_URL;
            params.setNeedLogin(false);
        }
        params.put("beginIndex", beginIndex);
        params.put("pageSize", 0);
        requestHandle = SeuHttpClient.getClient().post(queryAllAppUrl, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // A network or HTTP failure leaves the no-data image showing instead of the
                // loading animation.
                showLoadingOrEmptyView(false, true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        // A result of "1" means success; any other value shows the no-data image
                        // and logs the server's reason.
                        if (response.getString("result").equals("1")) {

                            JSONObject data = response.getJSONObject("data");
                            JSONArray ranks = data.getJSONArray("ranks");
                            List<CacheApp> itemslist = new ArrayList<>();
                            for (int i = 0; i < ranks.length(); i++) {
                                JSONObject tmp = ranks.getJSONObject(i);
                                CacheApp item = JSONObjectUtil.analysisCacheApp(tmp);
                                itemslist.add(item);
                            }
                            // The list is written to the database off the main thread, and the
                            // view is updated only when that task ends.
                            new MyInsertDBTask().execute(itemslist);


                        } else {
                            showLoadingOrEmptyView(false, true);
                            SeuLogUtil.error("TAG", response.getString("reason"));
                        }
                        // Reached only when the body above throws nothing; a JSON error skips this
                        // call and is just logged.
                        super.onSuccess(statusCode, headers, response);
                    } catch (Exception e) {
                        e.printStackTrace();
                        SeuLogUtil.error(e);
                    }
                }
            }
        });
    }

    /**
     * 判断什么时候出现loading和空视图

     * @param isLoading  是否在处于loading状态
     * @param isEmptyApp 是否是应用为空
     */
    private void showLoadingOrEmptyView(boolean isLoading, boolean isEmptyApp) {
        // isLoading takes priority over isEmptyApp, and only (false, false) shows the grid and
        // refreshes the adapter.
        if (isLoading) {
            mSeuAppRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.VISIBLE);
            mEmptyView.setMovieResource(R.drawable.iportal_loading);
        } else if (isEmptyApp) {
            mSeuAppRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.VISIBLE);
            mEmptyView.setMovieResource(R.drawable.no_data);
        } else {
            mSeuAppRecyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 获取完应用的分类的时候,需要根据应用的分类查询每个分类并根据其它信息把应用的分类的名字和应用都显示出来

     */
    private void queryChildrenApps() {
        // Runs on the calling thread, which is the category listener here, with one local query
        // per category.
        for (int i = 0; i < appCategoryData.size(); i++) {
            int categoryId = (int) appCategoryData.get(i).getCategoryId();
            if (categoryId != -1) {
                // categoryIds is matched with commas on both sides, so an id of 3 matches ",3,"
                // but not ",13,". Only apps with canEnter = 1 are listed, ordered by sort.
                String sql = "select a.* from t_m_cacheapp a  where a.categoryIds like '%," + categoryId + ",%' and a.canEnter = 1  order by a.sort ;";
                List<CacheApp> list = DBQueryUtil.list(sql, CacheApp.class);
                appCategoryData.get(i).setChildrenApps(list);
            } else { //收藏的应用的获取方式
                // A category id of -1 marks the collected-apps section, which is filled from
                // AppCollectUtil instead of the table.
                List<CacheApp> list = AppCollectUtil.listCollect();
                appCategoryData.get(i).setChildrenApps(list);
            }
        }
        adapter.notifyDataSetChanged();
        // On the cached path this starts the network refresh. Because isNeedGetNet is still true,
        // the insert task does not reload categories afterwards, so the chain ends there.
        if (isNeedGetNet && NetWorkHelper.isNetworkAvailable(activity)) {

            fetchAppFromNet();
        }
        // Only the persisted value is set here; the static field picks it up in onHiddenChanged.
        PreferenceUtil.getInstance(activity).saveCacheSys(SeuMobileUtil.isNeedGetNet, true);

    }


    /**
     * 应用点击事件

     */
    @Override
    public void onItemClickCallBack(CacheApp app) {
        preOpenApp(app);
    }

    private void insertAppToDb(List<CacheApp> itemsList) {
        try {
            cappDao = DBHelper.getInstance(mCtx).getCacheAppDao();
            // Every cached row is removed first, so apps missing from the new list do not remain.
            cappDao.executeRaw("delete from t_m_cacheapp");
            for (CacheApp item : itemsList) {
                cappDao.createOrUpdate(item);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }

    }

    private void preOpenApp(CacheApp app) {
        // Auth types 2, 5 and 3 open without a login check; every other type needs a current user,
        // or the login screen opens instead.
        if (app.getAuthType() == 2
                || app.getAuthType() == 5
                || app.getAuthType() == 3) {
            // URL and local-HTML apps open in WebAppActivity with the app passed as an extra; all
            // other types go through openCollectApp.
            if (app.getType() == MicroApp.AppType_URL
                    || app.getType() == MicroApp.AppType_LocalHtml) {
                Intent intent = new Intent(mCtx, WebAppActivity.class);
                intent.putExtra("app", app);
                this.startActivity(intent);
            } else {
                openCollectApp(app);
            }
        } else {
            if (SeuMobileUtil.getCurrentUser() == null) {
                SeuMobileUtil.startLoginActivity(mCtx);
                return;
            }
            if (app.getType() == MicroApp.AppType_URL || app.getType() == MicroApp.AppType_LocalHtml) {
                Intent intent = new Intent(mCtx, WebAppActivity.class);
                intent.putExtra("app", app);
                this.startActivity(intent);
            } else {
                openCollectApp(app);
            }
        }
    }


    /**
     * 用户点击一个收藏的应用时需要触发的操作

     * </p>
     * 包含了check appVersion的操作。
     */
    private void openCollectApp(CacheApp app) {
        if (app == null) {
            return;
        }
        try {
            // testVersion must be JSON text; if parsing fails, the exception is logged and nothing
            // opens.
            JSONObject tmpTestJobj = new JSONObject(app.getTestVersion());
            if (tmpTestJobj.has("id")) {
                // A test version that carries an id is opened from fresh details fetched from the
                // server rather than from the cached entry.
                getDataFromNet(Long.parseLong(tmpTestJobj.getString("id")));
            } else {
                AppCollectUtil.getInstance((SudyActivity) mCtx).open(app);
                // Refreshes the grid after opening, since AppCollectUtil.open may change what the
                // collected section would show.
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }

    /**
     * Inner class, so it calls insertAppToDb and the view methods of the enclosing fragment.
     */
    @SuppressLint("StaticFieldLeak")
    class MyInsertDBTask extends AsyncTask<Object, Integer, List<CacheApp>> {

        @Override
        protected List<CacheApp> doInBackground(Object... itemObjects) {

            // The first argument must be the List<CacheApp> passed in from fetchAppFromNet.
            List<CacheApp> itemsList = (List<CacheApp>) itemObjects[0];
            try {
                insertAppToDb(itemsList);
            } catch (Exception e) {
                SeuLogUtil.error(e);
            }
            // Returns the parsed list even if the insert failed, so onPostExecute decides the view
            // from the server's item count.
            return itemsList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<CacheApp> list) {
            // An empty ranks array shows the no-data image; otherwise the grid is made visible.
            showLoadingOrEmptyView(false, list.isEmpty());
            // Categories are loaded only on the network-first path; on the cached path they were
            // already loaded before this refresh.
            if (!isNeedGetNet) {
                fetchAppCategoryData();
            }
            super.onPostExecute(list);
        }
    }

    /**
     * 从网络拉取应用详情并打开

     */
    private void getDataFromNet(final long appId) {
        RequestParams params = new RequestParams();
        params.put("id", appId);
        SeuHttpClient.getClient().post(Urls.Query_AppDetails_URL, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable,
                                  JSONObject jsonObject) {
                super.onFailure(i, headers, throwable, jsonObject);
            }

            @Override
            public void onSuccess(int i, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        if (response.getString("result").equals("1")) {
                            JSONObject tmp = response.getJSONObject("data");
                            try {
                                cappDao = DBHelper.getInstance(mCtx).getCacheAppDao();
                                // Starts from the cached row with the same id when one exists, so
                                // fields missing from the response keep their cached values.
                                CacheApp item = cappDao.queryForId(appId);
                                if (item == null) {
                                    item = new CacheApp();
                                }
                                JSONObjectUtil.setApp(tmp, item);
                                AppCollectUtil.getInstance((SudyActivity) mCtx).open(item);
                                adapter.notifyDataSetChanged();
                            } catch (SQLException e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            }
                        } else {
                            // A result other than "1" opens nothing and only logs the reason.
                            SeuLogUtil.error(SeuAppFragment.this.TAG, response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }

                }
                // Runs whether or not the response was null or the parsing succeeded.
                super.onSuccess(i, headers, response);
            }
        });
    }

}
