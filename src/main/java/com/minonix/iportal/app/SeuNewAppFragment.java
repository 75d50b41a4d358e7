/*
 * Shows the app portal page: categories with their apps, built from a server app list cached in a
 * local table and a category list fetched through AppCategoryUtil. The static flag isNeedGetNet
 * decides which of the two fetches runs first. When it is false, fetchAppFromNet runs first,
 * MyInsertDBTask replaces the cached table off the main thread, and its completion calls
 * fetchAppCategoryData. When it is true, categories come first, queryChildrenApps fills them from
 * the existing cache and then refreshes the app list from the server. queryChildrenApps stores the
 * flag as true, onHiddenChanged reads it back before each refresh, and showLoadingOrEmptyView
 * switches between loading, empty and list states along the way.
 */
package com.minonix.iportal.app;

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
import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.luck.picture.lib.decoration.WrapContentLinearLayoutManager;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.WebAppActivity;
import com.minonix.iportal.app.adapter.SeuNewAppAdapter;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.DBQueryUtil;
import com.minonix.iportal.db.app.AppCategory;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.SecondCategory;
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
 * appCategoryData is the list handed to the adapter, and every fetch changes it in place with
 * clear and addAll and then notifies. Code that changes it must keep it as the same object.
 */
public class SeuNewAppFragment extends SudyFragment {
    private MainActivity mCtx;
    private ImageView searchIv;

    private Dao<CacheApp, Long> cappDao;
    private List<AppCategory> appCategoryData = new ArrayList<>();
    private Toolbar mToolBar;

    private RequestHandle requestHandle;
    /**
     * Sent as the paging start of the app-list request; nothing in this class changes it from 0.
     */
    private long beginIndex = 0;
    /**
     * Static, so all instances share it and it outlives this fragment. False sends initApp to the
     * app-list-first path and true to the categories-first path.
     */
    public static boolean isNeedGetNet;

    private SeuNewAppAdapter adapter;
    private RecyclerView mSeuAppRecyclerView;
    private GifMovieView mEmptyView;
    private LinearLayout emptyLayout;

    public static SeuNewAppFragment newInstance() {
        return new SeuNewAppFragment();
    }
    private String mPageName;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast requires a MainActivity host; attaching to any other activity throws
        // ClassCastException here.
        mCtx = (MainActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Map<String, Object> logMap = new HashMap<>();
        logMap.put("className", "SeuAppFragment");
        logMap.put("eventId", "app");
        logMap.put("value", "应用模块");
        MobclickAgent.onEventObject(activity, "app", logMap);
        // Page name that pairs onPageStart in onResume with onPageEnd in onPause; the default
        // locale decides how the digit is written.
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
        View view = inflater.inflate(R.layout.fragment_new_seu_app, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mToolBar = view.findViewById(R.id.toolbar_img);
        // Only the non-image setting changes the background here; otherwise the layout's own
        // background stays, while onHiddenChanged sets transparent explicitly.
        boolean isImgaeToolbar = PreferenceUtil.getInstance(mCtx).queryPersistSysBoolean(SeuMobileUtil.isImgaeToolbar);
        if(!isImgaeToolbar){
            mToolBar.setBackgroundResource(R.color.primaryColor);
        }
        searchIv = view.findViewById(R.id.search_iv);
        mEmptyView = view.findViewById(R.id.empty_iv);
        emptyLayout = view.findViewById(R.id.empty_layout);
        mSeuAppRecyclerView = view.findViewById(R.id.seu_app_rv);

        // The adapter receives appCategoryData itself, so later updates change that list and then
        // call notifyDataSetChanged instead of creating a new adapter.
        adapter = new SeuNewAppAdapter(mCtx, appCategoryData);
        mSeuAppRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(activity));
        mSeuAppRecyclerView.setAdapter(adapter);

        // Starts in the loading state; if initApp finds no network it starts no request and the
        // loading animation stays.
        showLoadingOrEmptyView(true, false);

        searchIv.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), SingleSearchActivity.class);
            intent.putExtra("category", "3");
            startActivity(intent);
        });

        initApp();
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only runs on becoming visible: it reapplies the toolbar background, reloads the flag and
        // starts a fresh load.
        if (!hidden) {
            boolean isImgaeToolbar = PreferenceUtil.getInstance(mCtx).queryPersistSysBoolean(SeuMobileUtil.isImgaeToolbar);
            if(!isImgaeToolbar){
                mToolBar.setBackgroundResource(R.color.primaryColor);
            }else{
                mToolBar.setBackgroundResource(R.color.transparent);
            }
            // Reloads the flag from cached preferences, which queryChildrenApps sets to true, so
            // the path initApp takes can differ between showings.
            Boolean need = PreferenceUtil.getInstance(activity).queryCacheSysBoolean(SeuMobileUtil.isNeedGetNet);

            isNeedGetNet = need;

            initApp();
        }
    }

    private void initApp(){
        // Both branches need a network; with none, nothing is fetched and whatever is on screen
        // stays.
        if(!isNeedGetNet && NetWorkHelper.isNetworkAvailable(activity)){
            fetchAppFromNet();
        }else if(isNeedGetNet && NetWorkHelper.isNetworkAvailable(activity)){
            fetchAppCategoryData();
        }
    }



    /**
     * Get APP category data
     */
    private void fetchAppCategoryData() {
        AppCategoryUtil appCategoryUtil = new AppCategoryUtil(mCtx, 0);
        appCategoryUtil.setQueryNetListener(categoryData -> {
            // There are three outcomes. A non-empty result replaces the categories and fills their
            // apps. An empty result shows the empty view. A null result falls back to an app fetch
            // only on the categories-first path, except when TargetType is 319, and resets the
            // flag to false.
            if (categoryData != null && categoryData.size() != 0) {
                appCategoryData.clear();
                appCategoryData.addAll(categoryData);
                adapter.notifyDataSetChanged();
                // queryChildrenApps reads the cache table, so on the app-list-first path it sees
                // the rows MyInsertDBTask just wrote.
                queryChildrenApps();
            } else if (categoryData != null && categoryData.isEmpty()) {
                showLoadingOrEmptyView(false, true);
            } else {
                if(isNeedGetNet && Urls.TargetType != 319) {
                    fetchAppFromNet();
                }
                isNeedGetNet = false;
                showLoadingOrEmptyView(false, true);
            }
        });
        appCategoryUtil.queryCategorys();

    }


    /**
     * Get the app data from the network
     */
    private void fetchAppFromNet() {
        // Cancels an unfinished earlier list request so only the newest one keeps running.
        if (requestHandle != null && !requestHandle.isFinished()) {
            requestHandle.cancel(true);
        }

        RequestParams params = new RequestParams();
        String actionName = "";

        // A logged-in user gets the login-required endpoint and an anonymous user the anonymous
        // one, with needLogin set to match.
        if (SeuMobileUtil.getCurrentUser() != null) {
            actionName = Urls.Query_Index_App_URL;
            params.setNeedLogin(true);
        } else {
            actionName = Urls.Query_Index_App_Anony_URL;
            params.setNeedLogin(false);
        }

        params.put("beginIndex", beginIndex);
        params.put("pageSize", 0);

        requestHandle = SeuHttpClient.getClient().post(actionName, params,
                new SudyJsonHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        // A failed request shows the no-data view in place of the loading
                        // animation.
                        showLoadingOrEmptyView(false, true);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        try {
                            if (response != null) {
                                JSONObject result = response;
                                // Only a result of "1" counts as success; data.ranks holds the
                                // apps, each converted by analysisCacheApp in the order returned.
                                if (result.getString("result").equals("1")) {
                                    JSONArray ranks = result.getJSONObject("data").getJSONArray("ranks");
                                    List<CacheApp> appList = new ArrayList<>();
                                    for (int i = 0; i < ranks.length(); i++) {
                                        appList.add(
                                                JSONObjectUtil.analysisCacheApp(ranks
                                                        .getJSONObject(i)));
                                    }
                                    // Writing runs in MyInsertDBTask off the main thread; the view
                                    // updates in its onPostExecute, not here.
                                    new MyInsertDBTask().execute(appList);
                                } else {
                                    showLoadingOrEmptyView(false, true);
                                    SeuLogUtil.error("TAG", result.getString("reason"));
                                }

                                // Reached only for a non-null response that parsed without
                                // throwing; a JSON error skips it and leaves the view as it was,
                                // for example still loading.
                                super.onSuccess(statusCode, headers, response);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            SeuLogUtil.error(e);
                        }

                    }

                });
    }


    /**
     * Update the list page
     */
    private void showLoadingOrEmptyView(boolean isLoading, boolean isEmpty) {
        // With isLoading true, isEmpty is ignored and the loading GIF plays. With (false, true)
        // the no-data image shows. With (false, false) the list shows and the adapter refreshes.
        if (isLoading) {
            mSeuAppRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.VISIBLE);
            mEmptyView.setMovieResource(R.drawable.iportal_loading);
        } else {
            if (isEmpty) {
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
    }


    /**
     * Query the child application in a category from the database
     */
    private void queryChildrenApps() {
        for (int i = 0; i < appCategoryData.size(); i++) {
            // A categoryId of -1 marks the category filled from the user's collected apps instead
            // of the cache table; other ids are cast to int and joined into the SQL text.
            int categoryId = (int) appCategoryData.get(i).getCategoryId();
            if (categoryId != -1) {
                // Matches apps whose categoryIds text holds the id between commas: ",12,34,"
                // matches ids 12 and 34, but not id 2, since ",2," is absent. Only rows with
                // canEnter = 1 are kept, ordered by sort.
                List<CacheApp> apps = DBQueryUtil.list(
                        "select a.* from t_m_cacheapp a "
                                + " where a.categoryIds like '%," + categoryId + ",%'"
                                + " and a.canEnter = 1 "
                                + " order by a.sort ;", CacheApp.class);
                // Subcategories are the rows whose parentId equals this category's id.
                List<SecondCategory> secondCategory = DBQueryUtil.list(
                        "select a.* from tbl_SecondCategory a "
                                + " where a.parentId = " + categoryId, SecondCategory.class);
                List<SecondCategory> secondApps = new ArrayList<>();

                if (secondCategory.size() == 0) {
                    //子应用中不再加子分组了，只有一层分组

                    appCategoryData.get(i).setChildrenApps(apps);
                } else {
                    // Each subcategory uses the same comma match on its own id; ones with no
                    // enterable apps are dropped, so secondApps can be shorter than secondCategory
                    // or empty. In this branch the apps from the first query are not attached to
                    // the category.
                    for (int k = 0; k < secondCategory.size(); k++) {

                        List<CacheApp> array = DBQueryUtil.list(
                                "select a.* from t_m_cacheapp a "
                                        + " where a.categoryIds like '%," + (int) secondCategory.get(k).getSecondCategoryId() + ",%'"
                                        + " and a.canEnter = 1 "
                                        + " order by a.sort ;", CacheApp.class);
                        if (array.size() > 0) {
                            secondCategory.get(k).setChildrenApps(array);
                            secondApps.add(secondCategory.get(k));
                        }
                    }
                    appCategoryData.get(i).setSecondApps(secondApps);
                }

            } else {
                List<CacheApp> apps = AppCollectUtil.listCollect();
                appCategoryData.get(i).setChildrenApps(apps);
            }
        }
        // One refresh after every category is filled, rather than one per category.
        adapter.notifyDataSetChanged();
        //如果是需要联网获取就获取网络数据
        if(isNeedGetNet && NetWorkHelper.isNetworkAvailable(activity)){
            // On the categories-first path this refreshes the cache after the lists were built
            // from the old rows. MyInsertDBTask then skips fetchAppCategoryData because the flag
            // is true.
            fetchAppFromNet();
        }
        // Stored as true whichever path ran, so the next onHiddenChanged reads true.
        PreferenceUtil.getInstance(activity).saveCacheSys(SeuMobileUtil.isNeedGetNet, true);
    }


    /**
     * Replace the cached apps in the database with the given list
     */
    private void insertAppToDb(List<CacheApp> apps) {
        try {
            cappDao = DBHelper.getInstance(mCtx).getCacheAppDao();
            // Clears every cached app first, so the table holds only the new list. createOrUpdate
            // keys on the id, so duplicate ids leave one row, the last one written.
            cappDao.executeRaw("delete from t_m_cacheapp");
            for (CacheApp capp : apps) {
                cappDao.createOrUpdate(capp);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }

    }


    /**
     * Open an app, asking for login first unless its auth type is 2, 3 or 5
     */
    private void preOpenApp(CacheApp app) {
        // Auth types 2, 3 and 5 skip the login check; any other type needs a current user, and
        // without one only the login screen opens.
        if (app.getAuthType() != 2
                && app.getAuthType() != 5
                && app.getAuthType() != 3) {
            if (SeuMobileUtil.getCurrentUser() == null) {
                SeuMobileUtil.startLoginActivity(mCtx);
                return;
            } else {
                // URL and local HTML apps open in WebAppActivity with the app as an extra; other
                // types go to openCollectApp.
                if (app.getType() == MicroApp.AppType_URL
                        || app.getType() == MicroApp.AppType_LocalHtml) {
                    Intent intent = new Intent(mCtx, WebAppActivity.class);
                    intent.putExtra("app", app);
                    startActivity(intent);
                    return;
                } else {
                    openCollectApp(app);
                }

            }

        } else {
            if (app.getType() == MicroApp.AppType_URL
                    || app.getType() == MicroApp.AppType_LocalHtml) {
                Intent intent = new Intent(mCtx, WebAppActivity.class);
                intent.putExtra("app", app);
                startActivity(intent);
                return;

            } else {
                openCollectApp(app);

            }

        }
    }


    /**
     * Open a collection of APP
     *
     * @param app
     */
    private void openCollectApp(CacheApp app) {
        if (app == null)
            return;
        try {
            // testVersion is parsed as JSON, and an "id" in it means details are fetched first.
            // Text that is not JSON, or an id that is not a number, throws and is only logged, so
            // nothing opens.
            JSONObject extraJson = new JSONObject(app.getTestVersion());
            if (extraJson.has("id")) {

                getDataFromNet(Long.parseLong(extraJson.getString("id")));
            } else {
                AppCollectUtil.getInstance(mCtx).open(app);
                adapter.notifyDataSetChanged();
            }


        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }


    /**
     * Send a link request from the network for a single application information
     *
     * @param id application ID
     */
    private void getDataFromNet(final long id) {

        RequestParams params = new RequestParams();
        // The same id later serves as the key for the cached-app lookup.
        params.put("id", id);

        SeuHttpClient.getClient().post(Urls.Query_AppDetails_URL, params,
                new SudyJsonHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        // A failure only reaches the base handler; nothing changes on screen.
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        if (response != null) {
                            JSONObject result = response;
                            try {
                                if (result.getString("result").equals("1")) {
                                    JSONObject object = result.getJSONObject("data");
                                    try {
                                        cappDao = DBHelper
                                                .getInstance(mCtx).getCacheAppDao();
                                        // Reuses the cached row for this id if there is one, else
                                        // a new CacheApp; setApp then fills it from data before it
                                        // is opened.
                                        CacheApp app = cappDao.queryForId(id);
                                        if (app == null) {
                                            app = new CacheApp();
                                        }
                                        JSONObjectUtil.setApp(object, app);
                                        AppCollectUtil.getInstance(mCtx).open(app);
                                        adapter.notifyDataSetChanged();
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                        SeuLogUtil.error(e);
                                    }

                                } else {
                                    SeuLogUtil.error(SeuNewAppFragment.this.TAG,
                                            result.getString("reason"));
                                }
                            } catch (JSONException e) {
                                SeuLogUtil.error(e);
                            }
                        }
                        // Unlike fetchAppFromNet, the base handler runs here even for a null
                        // response or a JSON error.
                        super.onSuccess(statusCode, headers, response);
                    }

                });

    }


    /**
     * Asynchronous tasks
     *
     */
    @SuppressLint("StaticFieldLeak")
    class MyInsertDBTask extends AsyncTask<Object, Integer, List<CacheApp>> {


        @Override
        protected List<CacheApp> doInBackground(Object... params) {
            // params[0] must be the List<CacheApp>; any further arguments are ignored.
            List<CacheApp> list = (List<CacheApp>) params[0];
            try {
                // Runs on a background thread, so the delete and inserts stay off the main thread;
                // exceptions other than SQLException are caught here too.
                insertAppToDb(list);
            } catch (Exception e) {
                SeuLogUtil.error(e);
            }
            // Returns the list it was given, not what was stored, so onPostExecute sees it even if
            // writing failed.
            return list;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<CacheApp> list) {
            // An empty server list shows the no-data view; any other list shows the list.
            showLoadingOrEmptyView(false, list.isEmpty());
            // Only the app-list-first path goes on to fetch categories; on the categories-first
            // path they are already loaded, so the chain ends here.
            if (!isNeedGetNet) {
                fetchAppCategoryData();
            }
            super.onPostExecute(list);
        }
    }


}
