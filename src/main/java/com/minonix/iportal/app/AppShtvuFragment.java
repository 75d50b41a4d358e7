/*
 * Shows the app centre screen: a toolbar with search, a grid of recommended apps, and a list of
 * app categories kept in step with a tab strip and pager. Loading starts in initApp, which either
 * downloads the full app list first (getAppFromNet, then MyInsertDBTask rewrites the local
 * t_m_cacheapp table and calls initData) or goes straight to initData when the static isNeedGetNet
 * flag says local data can be used. initData loads categories and recommendations, and
 * queryCacheApp fills each category's apps from the local table or the collected apps, builds one
 * tab page per category and swaps the loading layout for the content. The flag is read from the
 * cache preference and saved as true after each queryCacheApp, so later loads show local data
 * first and then refresh the table in the background.
 */
package com.minonix.iportal.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.luck.picture.lib.decoration.WrapContentLinearLayoutManager;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.app.adapter.AppRecommendAdapter;
import com.minonix.iportal.app.adapter.AppShtvuAdapter;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.DBQueryUtil;
import com.minonix.iportal.db.app.AppCategory;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.search.SingleSearchActivity;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.AppCategoryUtil;
import com.minonix.iportal.util.AppCollectUtil;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.comTabView.OnTabSelectListener;
import com.minonix.iportal.util.comTabView.SkinSlidingTabLayout;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.RecyclerViewDivider;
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

public class AppShtvuFragment extends SudyFragment {
    private TextView title;
    private ImageView noData;
    private GifMovieView emptyView;
    /**
     * Start offset sent with the app list request; nothing in this class changes it, so every
     * request sends 0.
     */
    private long beginIndex = 0;
    /**
     * Static, so every instance shares it. While false, the app list is downloaded before the
     * categories are shown and the insert task redraws afterwards. While true, the local table is
     * shown first and a download only refreshes it.
     */
    public static boolean isNeedGetNet; //设置是否网络拉取常用应用和全部应用列表数据
    private SkinSlidingTabLayout tabIndictor;
    private ViewPager tabViewpager;
    /**
     * Tab titles, one per category in appCategoryData order. The same list object is handed to
     * MyPagerAdapter, so it is cleared and refilled in place, then the adapters are notified.
     */
    private List<String> indicData = new ArrayList<>();
    private MyPagerAdapter pagerAdapter;
    /**
     * Shared by reference with MyPagerAdapter. It must hold exactly one fragment per entry of
     * indicData, since the adapter takes its count from this list and its titles from indicData.
     */
    private ArrayList<Fragment> mFragments = new ArrayList<>();
    /**
     * Shared by reference with AppShtvuAdapter. Row index equals tab index because both are built
     * from this list in the same order.
     */
    private List<AppCategory> appCategoryData = new ArrayList<>();
    private RecyclerView appRecyclerview;
    private AppShtvuAdapter appShtvuRecyAdapter;
    private AppBarLayout appBarLayout;
    private CoordinatorLayout coordinatorLayout;
    private LinearLayout emptyLayout;
    private Toolbar toolbar;
    /**
     * Holds the last instance made by newInstance.
     */
    private static AppShtvuFragment appShtvuFragment;
    private Dao<CacheApp, Long> cappDao;
    private LinearLayout noDataTv;
    private RecyclerView recommendRecycler;
    /**
     * Shared with AppRecommendAdapter and also handed to AppShtvuAdapter.setCollectApps, so one
     * refill updates both.
     */
    private List<CacheApp> recommentAppList = new ArrayList<>();
    private AppRecommendAdapter appRecommendAdapter;
    private ImageView searchIv;
    private String mPageName;
    private DBHelper dbHelper;
    /**
     * Set in onAttach, so getHelper and every view setup that needs a context must run after
     * attach.
     */
    private MainActivity activity;

    public AppShtvuFragment() {
    }

    /**
     * Also stores the new instance in the static field, replacing any earlier one.
     */
    public static AppShtvuFragment newInstance() {
        appShtvuFragment = new AppShtvuFragment();
        return appShtvuFragment;
    }

    /**
     * Creates the helper lazily on first use with the attached activity. It returns null-free
     * results only once onAttach has run.
     */
    private DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(activity);
        }
        return dbHelper;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast means this fragment can only be attached to a MainActivity; any other host
        // throws ClassCastException here.
        activity = (MainActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sends one analytics event each time the fragment is created, tagged with this class name
        // and event id "app".
        Map<String, Object> params = new HashMap<>();
        params.put("className", "AppShtvuFragment");
        params.put("eventId", "app");
        params.put("value", "应用模块");
        MobclickAgent.onEventObject(activity, "app", params);
        // Formats to "fragment 1". onResume and onPause use it to time this page in analytics.
        mPageName = String.format(Locale.getDefault(),"fragment %d", 1);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // initAction binds all views and starts the first load before the view is returned, so
        // nothing waits for onViewCreated.
        View view = inflater.inflate(R.layout.fragment_app, container, false);
        initAction(view);
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Runs only when the fragment becomes visible again. It reapplies the toolbar colour from
        // the persisted preference and reloads the data.
        if (!hidden) {
            boolean isImgaeToolbar = PreferenceUtil.getInstance(activity).queryPersistSysBoolean(SeuMobileUtil.isImgaeToolbar);
            if (!isImgaeToolbar) {
                toolbar.setBackgroundResource(R.color.primaryColor);
            } else {
                toolbar.setBackgroundResource(R.color.toum_color);
            }
            // For this target type the flag is forced false, so the full list is downloaded again
            // behind the loading animation. Otherwise the flag is reread from the cache preference
            // before initApp chooses a path.
            if (Urls.TargetType == 171) {
                isNeedGetNet = false;
                emptyView.setMovieResource(R.drawable.iportal_loading);
                emptyLayout.setVisibility(View.VISIBLE);
                coordinatorLayout.setVisibility(View.GONE);
                initApp();
            } else {
                isNeedGetNet = PreferenceUtil.getInstance(activity).queryCacheSysBoolean(SeuMobileUtil.isNeedGetNet);
                initApp();
            }
        }
    }

    private void initAction(View view) {
        try {
            // A failure here is only printed, leaving cappDao null. insertAppToDb fetches the DAO
            // again, so the insert does not depend on this call.
            cappDao = getHelper().getCacheAppDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        toolbar = view.findViewById(R.id.toolbar_img);

        // Only the non-image case is set here. Otherwise the toolbar keeps whatever background the
        // layout gives it.
        if (!PreferenceUtil.getInstance(activity).queryPersistSysBoolean(SeuMobileUtil.isImgaeToolbar)) {
            toolbar.setBackgroundResource(R.color.primaryColor);
        }
        searchIv = view.findViewById(R.id.search_iv);
        noDataTv = view.findViewById(R.id.no_data);
        noData = view.findViewById(R.id.no_data_iv);
        appBarLayout = view.findViewById(R.id.appbarlayout);
        coordinatorLayout = view.findViewById(R.id.coor);
        emptyLayout = view.findViewById(R.id.empty_layout);
        emptyView = view.findViewById(R.id.empty_view);
        title = view.findViewById(R.id.title_name);
        if (Urls.TargetType == 171) {
            title.setText("服务中心");
        }
        recommendRecycler = view.findViewById(R.id.recommend_recycler);
        tabIndictor = view.findViewById(R.id.tl_2);
        tabViewpager = view.findViewById(R.id.tab_viewpager);
        // Built with the activity's fragment manager and the shared title and fragment lists. It
        // must be set on the pager before setViewPager, which reads the pager's adapter.
        pagerAdapter = new MyPagerAdapter(activity.getSupportFragmentManager(), mFragments, indicData);
        tabViewpager.setAdapter(pagerAdapter);
        tabIndictor.setViewPager(tabViewpager);
        appRecyclerview = view.findViewById(R.id.app_recycler);
        // Four columns, with a white divider 10 dp wide between the recommended apps.
        recommendRecycler.setLayoutManager(new GridLayoutManager(activity, 4));
        recommendRecycler.addItemDecoration(new RecyclerViewDivider().setDividerColor(Color.WHITE).setDividerWith(UICommonUtil.dp2px(activity, 10)));
        appRecommendAdapter = new AppRecommendAdapter(activity, recommentAppList);
        recommendRecycler.setAdapter(appRecommendAdapter);
        appShtvuRecyAdapter = new AppShtvuAdapter(activity, appCategoryData);
        appRecyclerview.setLayoutManager(new WrapContentLinearLayoutManager(activity));
        appRecyclerview.setAdapter(appShtvuRecyAdapter);

        // Read before the initApp call at the end of this method, which branches on it.
        isNeedGetNet = PreferenceUtil.getInstance(activity).queryCacheSysBoolean(SeuMobileUtil.isNeedGetNet);
        tabIndictor.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                tabViewpager.setCurrentItem(position);
                tabIndictor.setCurrentTab(position);
                // Selecting a tab asks the app bar's behaviour to consume a pre-scroll equal to
                // the tab strip's Y position, which pushes the header up. The category list is
                // then scrolled so the matching row sits at the top. Both steps are skipped when
                // the app bar has no behaviour.
                CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams()).getBehavior();
                if (behavior != null) {
                    behavior.onNestedPreScroll(coordinatorLayout, appBarLayout, tabIndictor, 0, (int) tabIndictor.getY(), new int[]{0, 0}, 0);
                    MoveToPosition(appRecyclerview, position);
                }
            }

            @Override
            public void onTabReselect(int position) {
            }
        });
        appRecyclerview.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Keeps the pager on the category whose row is first visible. For example,
                // scrolling until row 3 is at the top selects page 3. The cast requires the layout
                // manager set above to be a LinearLayoutManager.
                int position = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                tabViewpager.setCurrentItem(position);
            }
        });
        searchIv.setOnClickListener( v -> {
            Intent intent = new Intent(getContext(), SingleSearchActivity.class);
            // Opens the search screen with category "3".
            intent.putExtra("category", "3");
            startActivity(intent);
        });
        // Content stays hidden behind the loading animation until queryCacheApp or an empty
        // download changes the visibility.
        coordinatorLayout.setVisibility(View.GONE);
        emptyView.setMovieResource(R.drawable.iportal_loading);
        emptyLayout.setVisibility(View.VISIBLE);
        initApp();
    }

    /**
     * Scrolls so the item at position sits at the top with zero offset, then turns on
     * stack-from-end for the layout manager.
     */
    private static void MoveToPosition(RecyclerView recyclerView, int position) {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (linearLayoutManager != null) {
            linearLayoutManager.scrollToPositionWithOffset(position, 0);
            linearLayoutManager.setStackFromEnd(true);
        }
    }


    /**
     * With the flag false and a network, the app list is downloaded first. With the flag true and
     * a network, the local data is shown. With no network neither branch runs, so the loading
     * animation stays on screen.
     */
    private void initApp() {
        if (!isNeedGetNet && NetWorkHelper.isNetworkAvailable(activity)) {
            getAppFromNet();
        } else if (isNeedGetNet && NetWorkHelper.isNetworkAvailable(activity)) {
            initData();
        }
    }

    /**
     * Categories come back through the listener. An empty or null result clears the flag and falls
     * back to a full download, which leads back here after the insert; after a full download it
     * shows the no-data picture (falling back again would download for ever).
     */
    private void initData() {
        // The listener may be called with null or an empty list; the branches below handle both.
        AppCategoryUtil appCategoryUtil = new AppCategoryUtil(activity, 0);
        appCategoryUtil.setQueryNetListener(categoryList -> {
            if (categoryList != null && categoryList.size() > 0) {
                appCategoryData.clear();
                appCategoryData.addAll(categoryList);
                appShtvuRecyAdapter.notifyDataSetChanged();
                indicData.clear();
                queryCacheApp();
            } else if (isNeedGetNet) {
                isNeedGetNet = false;
                getAppFromNet();
            } else {
                emptyView.setMovieResource(R.drawable.no_data);
            }
        });
        appCategoryUtil.queryCategorys();
        // Recommendations are requested on every initData call, alongside the category query and
        // independent of its result.
        getNewRecommendFromNet();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the page timing that onResume opened under the same name.
        MobclickAgent.onPageEnd(mPageName);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(mPageName);
    }

    /**
     * Rebuilds the tab titles and pages from scratch, so repeated calls never duplicate tabs.
     */
    private void queryCacheApp() {
        indicData.clear();
        mFragments.clear();
        for (int i = 0; i < appCategoryData.size(); i++) {
            String name = appCategoryData.get(i).getName();
            indicData.add(name);
            int categoryId = (int) appCategoryData.get(i).getCategoryId();
            // A category id of -1 is filled with the collected apps from AppCollectUtil. Any other
            // id is filled from the local table.
            if (categoryId != -1) {
                // The pattern looks for ",id," inside categoryIds, so a stored value must carry
                // commas on both sides of each id. For example, id 5 matches ",3,5,8," but not
                // ",15,". Only rows with canEnter = 1 are kept, in ascending sort order.
                String sql = "select a.* from t_m_cacheapp a  where a.categoryIds like '%," + categoryId + ",%' and a.canEnter = 1  order by a.sort ;";
                List<CacheApp> list = DBQueryUtil.list(sql, CacheApp.class);
                appCategoryData.get(i).setChildrenApps(list);
            } else {
                List<CacheApp> collectApps = AppCollectUtil.listCollect();
                appCategoryData.get(i).setChildrenApps(collectApps);
            }
        }
        for (String title : indicData) {
            // One SimpleCardFragment per title keeps the pager count equal to the title count that
            // getPageTitle indexes.
            mFragments.add(SimpleCardFragment.getInstance(title));
        }
        tabIndictor.notifyDataSetChanged();
        pagerAdapter.notifyDataSetChanged();
        // Content becomes visible here even when some categories have no apps.
        coordinatorLayout.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.GONE);
        // With the flag true, the local data has already been shown, so this download only
        // refreshes the table. The insert task skips initData while the flag is true, so the
        // screen is not redrawn.
        if (isNeedGetNet && NetWorkHelper.isNetworkAvailable(activity)) {
            getAppFromNet();
        }
        // After the first successful build, later loads use the local table first.
        PreferenceUtil.getInstance(activity).saveCacheSys(SeuMobileUtil.isNeedGetNet, true);
    }

    private void getAppFromNet() {
        RequestParams params = new RequestParams();
        String url = "";
        // A logged-in user gets the user URL with login required. Otherwise the anonymous URL is
        // used without login.
        if (SeuMobileUtil.getCurrentUser() != null) {   // 用户登录
            url = Urls.Query_Index_App_URL;
            params.setNeedLogin(true);
        } else {                                     // 游客登录
            url = Urls.Query_Index_App_Anony_URL;
            params.setNeedLogin(false);
        }
        params.put("beginIndex", beginIndex);
        params.put("pageSize", 0);
        SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // With the flag false, nothing local is on screen yet, so the loading animation is
                // replaced by the no-data picture. With the flag true, the cached content stays as
                // it is.
                if (!isNeedGetNet) {
                    emptyView.setMovieResource(R.drawable.no_data);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                if (response != null) {
                    try {
                        // Only result "1" is parsed. Any other value shows the no-data picture and
                        // logs the server's reason. A missing key throws a JSON exception that the
                        // catch below logs, leaving the screen unchanged.
                        if (response.getString("result").equals("1")) {
                            JSONObject jarr;
                            jarr = response.getJSONObject("data");
                            JSONArray ranksarr = jarr.getJSONArray("ranks");
                            List<CacheApp> caList = new ArrayList<>();
                            for (int i = 0; i < ranksarr.length(); i++) {
                                CacheApp app = JSONObjectUtil.analysisCacheApp(ranksarr.getJSONObject(i));
                                caList.add(app);
                            }
                            // The insert runs even for an empty list, which leaves the local table
                            // empty. Its onPostExecute then calls initData when the flag is false.
                            new MyInsertDBTask().execute(caList);
                            // An empty download hides the content and shows the no-data picture
                            // right away, without waiting for the background insert.
                            if (caList.size() == 0) {
                                coordinatorLayout.setVisibility(View.GONE);
                                emptyLayout.setVisibility(View.VISIBLE);
                                emptyView.setMovieResource(R.drawable.no_data);
                            }
                        } else {
                            emptyView.setMovieResource(R.drawable.no_data);
                            SeuLogUtil.error("TAG", response.getString("reason"));
                        }
                        // The parent handler's success step runs only after parsing completes
                        // without an exception.
                        super.onSuccess(statusCode, headers, response);
                    } catch (Exception e) {
                        e.printStackTrace();
                        SeuLogUtil.error(e);
                    }
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    @SuppressLint("StaticFieldLeak")
    class MyInsertDBTask extends AsyncTask<Object, Integer, List<CacheApp>> {
        @Override
        protected List<CacheApp> doInBackground(Object... params) {
            // The first argument must be a List of CacheApp; execute is only called with one here.
            List<CacheApp> caList = (List<CacheApp>) params[0];
            try {
                insertAppToDb(caList);
            } catch (Exception e) {
                SeuLogUtil.error(e);
            }
            return caList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<CacheApp> result) {
            // Redraws only on the download-first path, where the flag is false. On the refresh
            // path the flag is true, so the fresh rows are kept for the next load.
            if (!isNeedGetNet)
                initData();
            super.onPostExecute(result);
        }
    }

    private void insertAppToDb(List<CacheApp> caList) {
        try {
            cappDao = getHelper().getCacheAppDao();
            // Deletes every cached row, then writes each downloaded app with createOrUpdate. If a
            // write throws, the rows written so far stay, and the exception is logged.
            String sql = "delete from t_m_cacheapp";
            cappDao.executeRaw(sql);
            for (CacheApp cacheApp : caList) {
                cappDao.createOrUpdate(cacheApp);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }

    private void installAppAnonyFromNet() {
        RequestParams params = new RequestParams();
        // Sends the device id digest, model, OS release, client type and a fixed version string,
        // without login.
        params.put("mobileId", SeuMobileUtil.getUserSerialNoMd5(activity));
        params.put("mobileType", SeuMobileUtil.getPhoneModel());
        params.put("os", SeuMobileUtil.getPhoneRelease());
        params.put("clientType", "android");
        params.put("version", "2.0.8");
        params.setNeedLogin(false);
        SeuHttpClient.getClient().post(Urls.Anony_DefaultApp_Init_Bottom_Bar, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                recommendRecycler.setVisibility(View.GONE);
                noDataTv.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        if (response.getString("result").equals("1")) {
                            JSONArray data = response.getJSONArray("data");
                            List<CacheApp> cacheApps = new ArrayList<>();
                            if (data.length() > 0) {
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject object = data.getJSONObject(i);
                                    // Entries whose id is "0" are skipped. For example, ids "0",
                                    // "12" and "7" leave two apps.
                                    if (object.getString("id").equals("0")) {
                                        continue;
                                    }
                                    CacheApp cacheApp = JSONObjectUtil.analysisCacheApp(object);
                                    cacheApps.add(cacheApp);
                                    // The shared list is refilled and both adapters are notified
                                    // inside the loop, once for each kept entry. After the loop
                                    // the list holds every kept entry.
                                    recommentAppList.clear();
                                    recommentAppList.addAll(cacheApps);
                                    if (recommentAppList.size() == 0) {
                                        recommendRecycler.setVisibility(View.GONE);
                                        noDataTv.setVisibility(View.VISIBLE);
                                    } else {
                                        recommendRecycler.setVisibility(View.VISIBLE);
                                        noDataTv.setVisibility(View.GONE);
                                    }
                                    appRecommendAdapter.notifyDataSizeChanged(recommentAppList);
                                    appShtvuRecyAdapter.setCollectApps(recommentAppList);
                                    appShtvuRecyAdapter.notifyDataSetChanged();
                                }
                            } else {
                                recommendRecycler.setVisibility(View.GONE);
                                noDataTv.setVisibility(View.VISIBLE);
                            }

                        }
                        // This check runs for every parsed response, including when result is not
                        // "1", in which case the list keeps its earlier content.
                        if (recommentAppList.size() == 0) {
                            recommendRecycler.setVisibility(View.GONE);
                            noDataTv.setVisibility(View.VISIBLE);
                        } else {
                            recommendRecycler.setVisibility(View.VISIBLE);
                            noDataTv.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }

                } else {
                    recommendRecycler.setVisibility(View.GONE);
                    noDataTv.setVisibility(View.VISIBLE);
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
     * Same request as installAppAnonyFromNet but with login required and the phone model trimmed.
     */
    private void installAppFromNet() {
        RequestParams params = new RequestParams();
        params.put("mobileId", SeuMobileUtil.getUserSerialNoMd5(activity));
        params.put("mobileType", SeuMobileUtil.getPhoneModel().trim());
        params.put("os", SeuMobileUtil.getPhoneRelease());
        params.put("clientType", "android");
        params.put("version", "2.0.8");
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.User_DefaultApp_Init_Bottom_Bar, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                recommendRecycler.setVisibility(View.GONE);
                noDataTv.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        // This version has no empty-data branch and no check after the loop. If
                        // every entry has id "0", or result is not "1", visibility is left
                        // unchanged.
                        if (response.getString("result").equals("1")) {
                            JSONArray data = response.getJSONArray("data");
                            List<CacheApp> cacheApps = new ArrayList<>();
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject object = data.getJSONObject(i);
                                if (object.getString("id").equals("0")) {
                                    continue;
                                }
                                CacheApp cacheApp = JSONObjectUtil.analysisCacheApp(object);
                                cacheApps.add(cacheApp);
                                recommentAppList.clear();
                                recommentAppList.addAll(cacheApps);
                                if (recommentAppList.size() == 0) {
                                    recommendRecycler.setVisibility(View.GONE);
                                    noDataTv.setVisibility(View.VISIBLE);
                                } else {
                                    recommendRecycler.setVisibility(View.VISIBLE);
                                    noDataTv.setVisibility(View.GONE);
                                }
                                appRecommendAdapter.notifyDataSizeChanged(recommentAppList);
                                appShtvuRecyAdapter.setCollectApps(recommentAppList);
                                appShtvuRecyAdapter.notifyDataSetChanged();
                            }

                        }

                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                } else {
                    recommendRecycler.setVisibility(View.GONE);
                    noDataTv.setVisibility(View.VISIBLE);
                }

                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }

        });
    }

    private void getNewRecommendFromNet() {
        RequestParams params = new RequestParams();
        String url = "";
        // Both branches send the same parameters; only the URL differs between a logged-in user
        // and an anonymous user.
        if (SeuMobileUtil.getCurrentUser() != null) {   // 用户登录
            url = Urls.Recommond_User_App;
            params.put("clientType", "android");
            params.put("count", 8);

        } else {                                     // 游客登录
            url = Urls.Recommond_Anony_App;
            params.put("clientType", "android");
            params.put("count", 8);
        }
        SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                recommendRecycler.setVisibility(View.GONE);
                noDataTv.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        if (response.getString("result").equals("1")) {
                            JSONObject data = response.getJSONObject("data");
                            JSONArray appVoslist = data.getJSONArray("appVOslist");
                            List<CacheApp> cacheApps = new ArrayList<>();
                            // Every entry is parsed, but only the first eight are kept. For
                            // example, ten entries give eight recommended apps.
                            for (int i = 0; i < appVoslist.length(); i++) {
                                CacheApp cacheApp = JSONObjectUtil.analysisCacheApp(appVoslist.getJSONObject(i));
                                if (cacheApps.size() < 8) {
                                    cacheApps.add(cacheApp);
                                }
                            }
                            recommentAppList.clear();
                            recommentAppList.addAll(cacheApps);
                            if (recommentAppList.size() == 0) {
                                recommendRecycler.setVisibility(View.GONE);
                                noDataTv.setVisibility(View.VISIBLE);
                            } else {
                                recommendRecycler.setVisibility(View.VISIBLE);
                                noDataTv.setVisibility(View.GONE);
                            }
                            appRecommendAdapter.notifyDataSizeChanged(recommentAppList);
                            // The same recommendations also go to the category adapter through
                            // setCollectApps.
                            appShtvuRecyAdapter.setCollectApps(recommentAppList);
                            appShtvuRecyAdapter.notifyDataSetChanged();
                        } else {
                            recommendRecycler.setVisibility(View.GONE);
                            noDataTv.setVisibility(View.VISIBLE);
                        }
                        // Called only for a non-null response that parsed without an exception.
                        super.onSuccess(statusCode, headers, response);
                    } catch (Exception e) {
                        e.printStackTrace();
                        SeuLogUtil.error(e);
                    }
                } else {
                    recommendRecycler.setVisibility(View.GONE);
                    noDataTv.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onFinish() {
                super.onFinish();
            }

        });
    }

    /**
     * Reads both shared lists by reference, so it reflects queryCacheApp's rebuild after
     * notifyDataSetChanged. Its count comes from the fragments and its titles are looked up by the
     * same position, so both lists must have the same length.
     */
    private class MyPagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> mFragments;
        private List<String> titles;

        public MyPagerAdapter(FragmentManager fragmentManager, List<Fragment> mFragments, List<String> titles) {
            super(fragmentManager);
            this.mFragments = mFragments;
            this.titles = titles;
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }
    }
}
