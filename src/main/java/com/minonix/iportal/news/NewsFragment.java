/*
 * Columns flow from the portal into the database, and from there into the pager. Fetches write
 * rows with isShowNav and sort, and showColumns always rebuilds the pager's list from the stored
 * rows, never directly from an answer. The editor works on AllColumnAdapter's static lists:
 * navigationRssData holds the shown columns and rssOptionsDta the addable ones, and events from
 * the editor drive saving. saveColumns writes the order back to the database and, for a logged-in
 * user, to the portal, which is then fetched again. selectId carries the current column's id
 * across every rebuild, so the same page stays shown.
 */
package com.minonix.iportal.news;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SeuMobileApplication;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.customized.SudaScienceIndexFragment;
import com.minonix.iportal.customized.SudaScienceNewsColumnEditActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.NavigationRss;
import com.minonix.iportal.db.news.RssOption;
import com.minonix.iportal.event.NewsFreshEvent;
import com.minonix.iportal.event.SudaScienceNewsFreshEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.news.adapter.AllColumnAdapter;
import com.minonix.iportal.news.adapter.NewAddColumnAdapter;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.WrapContentLinearLayoutManager;
import com.minonix.iportal.util.comTabView.SkinSlidingTabLayout;
import com.minonix.iportal.view.GifMovieView;

import cz.msebera.android.httpclient.Header;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The news tab: a tab strip and a pager with one article list per subscribed column, and the
 * column editor. The user's columns are kept in the database and fetched from the portal when
 * none are stored or they are older than thirty minutes.
 * With Urls.TargetType 901 the tab shows the science columns (SudaScienceIndexFragment pages,
 * edited in SudaScienceNewsColumnEditActivity); otherwise the news columns (NewsIndexFragment
 * pages, edited in the panel of this fragment with AllColumnAdapter).
 */
public class NewsFragment extends SudyFragment {

    /** Set when the columns were reordered, added or removed in the editor and not stored yet. */
    public static boolean RssColumnEdited = false;

    /**
     * The request code for the science editor; onActivityResult acts only on this code combined
     * with RESULT_OK.
     */
    private static final int REQUEST_SCIENCE_EDIT = 4001;

    /** One page of the pager. */
    private static class Column {
        long id;
        long siteId;
        long columnId;
        String name;
        String linkUrl;
    }

    /**
     * The pager's pages in tab order; only showColumns refills this list, and it always reads from
     * the database.
     */
    private final List<Column> columns = new ArrayList<>();
    private SkinSlidingTabLayout tabLayout;
    private ViewPager pager;
    private FragmentStatePagerAdapter pagerAdapter;
    private LinearLayout emptyLayout;
    private GifMovieView emptyView;
    private View editorLayout;
    private TextView addTitle;
    private RecyclerView allColumnView;
    private RecyclerView addColumnView;
    private AllColumnAdapter allColumnAdapter;
    private NewAddColumnAdapter addColumnAdapter;
    /**
     * Set when the stored columns changed (by saveColumns or science event 3) and cleared by
     * showColumns; closeEditor and onActivityResult rebuild the pages only while it is set.
     */
    private boolean columnsChanged = false;
    /**
     * The current column's id as text. It is null before any page is chosen, and then selectColumn
     * shows the first page.
     */
    private String selectId;

    public static NewsFragment newInstance() {
        return new NewsFragment();
    }

    private boolean isScience() {
        return Urls.TargetType == 901;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lasts from onCreate to onDestroy, so events also reach the fragment while
        // it is hidden.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news, container, false);
        tabLayout = view.findViewById(R.id.news_tab);
        pager = view.findViewById(R.id.news_pager);
        emptyLayout = view.findViewById(R.id.news_empty_layout);
        emptyView = view.findViewById(R.id.news_empty_view);
        editorLayout = view.findViewById(R.id.news_editor_layout);
        addTitle = view.findViewById(R.id.news_add_title);
        allColumnView = view.findViewById(R.id.news_all_column);
        addColumnView = view.findViewById(R.id.news_add_column);
        // The shown columns are a vertical list, and the addable options a grid four cells wide.
        allColumnView.setLayoutManager(new WrapContentLinearLayoutManager(activity));
        addColumnView.setLayoutManager(new GridLayoutManager(activity, 4));
        view.findViewById(R.id.news_column_tv).setOnClickListener(v -> openEditor());
        view.findViewById(R.id.news_editor_close).setOnClickListener(v -> closeEditor());

        // With this behaviour only the current page is resumed, and the other pages stay started.
        pagerAdapter = new FragmentStatePagerAdapter(getChildFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                // Each page is built from the column's site, column and link, using the fragment
                // class of the current mode.
                Column c = columns.get(position);
                if (isScience()) {
                    return SudaScienceIndexFragment.newInstance(c.siteId, c.columnId, c.linkUrl);
                }
                return NewsIndexFragment.newInstance(c.siteId, c.columnId, c.linkUrl);
            }

            @Override
            public int getCount() {
                return columns.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return columns.get(position).name;
            }

            @Override
            public int getItemPosition(@NonNull Object object) {
                // the columns may have changed: every page is made again
                return POSITION_NONE;
            }
        };
        pager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(pager);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Swiping records the column's id, so a later rebuild returns to that column even
                // if its position has moved.
                selectId = String.valueOf(columns.get(position).id);
            }
        });

        // The loading animation stays until showColumns finds stored columns, or until showEmpty
        // swaps in the no-data image.
        emptyLayout.setVisibility(View.VISIBLE);
        emptyView.setMovieResource(R.drawable.iportal_loading);
        loadColumns();
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Returning to the tab runs loadColumns again, which fetches only when the stored columns
        // are missing or stale.
        if (!hidden) {
            loadColumns();
        }
    }

    private String columnTimeKey() {
        if (isScience()) {
            // The key ends in true or false according to login state, so a guest's fetch time does
            // not count as fresh for a logged-in user, and the reverse. News uses
            // MainActivity.isLogin, and science uses the current user.
            return SeuMobileUtil.Rss_Main_Science_Column_Time + (SeuMobileUtil.getCurrentUser() != null);
        }
        return SeuMobileUtil.Rss_Main_Column_Time + MainActivity.isLogin;
    }

    /** Shows the stored columns, and fetches them when none are stored or they are too old. */
    private void loadColumns() {
        // The stored columns are shown at once; when a fetch below is needed, its answer replaces
        // them.
        showColumns();
        long time = PreferenceUtil.getInstance(activity).queryCacheUserLong(columnTimeKey());
        // For example, columns stored 10 minutes ago are kept, while columns stored 40 minutes
        // ago, or none at all, trigger a fetch.
        if (columns.isEmpty() || !DateUtil.isInThreetyMinutes(time)) {
            if (isScience()) {
                fetchScienceSiteId();
            } else {
                fetchColumns("");
            }
        }
    }

    /** The science columns belong to the science site, which the portal names first. */
    private void fetchScienceSiteId() {
        SeuHttpClient.getClient().post(Urls.SudaScienceQueryNonGlobalSiteId, new RequestParams(), new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.getString("result").equals("1")) {
                        // The answer's data, read as a string, is the site id sent with the column
                        // query.
                        fetchColumns(response.getString("data"));
                    } else {
                        showEmpty();
                    }
                } catch (JSONException e) {
                    SeuLogUtil.error(e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                showEmpty();
            }
        });
    }

    /** The user's columns from the portal (the defaults for a guest), stored in their order. */
    private void fetchColumns(String siteId) {
        RequestParams params = new RequestParams();
        params.put("siteId", siteId);
        // Login is requested only when a user is logged in.
        params.setNeedLogin(SeuMobileUtil.getCurrentUser() != null);
        SeuHttpClient.getClient().post(Urls.QueryUserSubUrl, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The answer may come after the fragment was detached; it is then dropped, because
                // storing and showing need activity and the views.
                if (response == null || !isAdded()) {
                    return;
                }
                try {
                    if (response.getString("result").equals("1")) {
                        // The order matters: the rows are written first, then the fetch time, and
                        // then showColumns reads the rows back. If storing throws, the time is not
                        // saved, so the next load fetches again.
                        storeColumns(response.getJSONArray("data"));
                        PreferenceUtil.getInstance(activity).saveCacheUser(columnTimeKey(), System.currentTimeMillis());
                        showColumns();
                    } else {
                        SeuLogUtil.error(TAG, response.getString("reason"));
                        showEmpty();
                    }
                } catch (JSONException | SQLException | ReflectiveOperationException e) {
                    // Rows written before a failure stay in the database.
                    SeuLogUtil.error(e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (isAdded()) {
                    showEmpty();
                }
            }
        });
    }

    /** Writes the fetched columns as the user's shown columns; the user's other columns are hidden. */
    private void storeColumns(JSONArray data) throws JSONException, SQLException, ReflectiveOperationException {
        // News and science columns are kept in separate tables with the same NavigationRss shape.
        DBHelper helper = DBHelper.getInstance(activity);
        if (isScience()) {
            storeColumns(data, helper.getScienceNavRssDao());
        } else {
            storeColumns(data, helper.getNavRssDao());
        }
    }

    private <T extends NavigationRss> void storeColumns(JSONArray data, Dao<T, Long> dao)
            throws JSONException, SQLException, ReflectiveOperationException {
        long userId = SeuMobileUtil.getCurrentUserId();
        List<Long> ids = new ArrayList<>();
        // Each fetched column updates its row by id, or creates a new one, and takes sort i + 1 in
        // answer order, so the first column gets 1.
        for (int i = 0; i < data.length(); i++) {
            JSONObject o = data.getJSONObject(i);
            T rss = dao.queryForId(o.getLong("id"));
            if (rss == null) {
                // A new row is created by reflection from the DAO's data class, which needs a
                // no-argument constructor.
                rss = dao.getDataClass().newInstance();
                rss.setId(o.getLong("id"));
            }
            rss.setName(o.getString("name"));
            rss.setQueryType(o.getInt("queryType"));
            rss.setColumnId(o.getLong("columnId"));
            rss.setSiteId(o.getLong("siteId"));
            rss.setLinkUrl(o.optString("linkUrl"));
            rss.setUserId(userId);
            rss.setIsShowNav(1);
            rss.setSort(i + 1);
            dao.createOrUpdate(rss);
            ids.add(rss.getId());
        }
        // This runs after the upserts, so it also lists the new rows, but ids keeps them shown.
        // For example, shown 5, 7, 9 and fetched 7, 3 give 7 sort 1 and 3 sort 2, and hide 5 and
        // 9.
        for (T rss : shownColumns(dao)) {
            if (!ids.contains(rss.getId())) {
                rss.setIsShowNav(0);
                dao.update(rss);
            }
        }
    }

    /** The current user's shown news columns in their order. */
    private List<NavigationRss> queryShownColumns() throws SQLException {
        return shownColumns(DBHelper.getInstance(activity).getNavRssDao());
    }

    /** The current user's shown columns of that table in their order. */
    private <T extends NavigationRss> List<T> shownColumns(Dao<T, Long> dao) throws SQLException {
        // Sorted ascending; the row with id 0 is always left out, and userId is compared as text.
        return dao.queryBuilder().orderBy("sort", true)
                .where().ne("id", 0).and().eq("isShowNav", 1).and().eq("userId", "" + SeuMobileUtil.getCurrentUserId()).query();
    }

    /** Makes the pages of the stored columns (when they changed), keeping the selected one. */
    private void showColumns() {
        // The key before and after the refill decides whether the pages are rebuilt, because a
        // notify drops every page and builds it again.
        String before = pagesKey();
        columns.clear();
        try {
            for (NavigationRss rss : isScience() ? shownColumns(DBHelper.getInstance(activity).getScienceNavRssDao()) : queryShownColumns()) {
                columns.add(column(rss.getId(), rss.getSiteId(), rss.getColumnId(), rss.getName(), rss.getLinkUrl()));
            }
        } catch (SQLException e) {
            SeuLogUtil.error(e);
        }
        if (!pagesKey().equals(before)) {
            // The tab strip is notified as well, so its titles follow the new pages.
            pagerAdapter.notifyDataSetChanged();
            tabLayout.notifyDataSetChanged();
        }
        // With no columns, the empty layout keeps whatever it already shows: the loading animation
        // or the no-data image.
        if (!columns.isEmpty()) {
            emptyLayout.setVisibility(View.GONE);
            pager.setVisibility(View.VISIBLE);
            // The column is reselected on every call, even when the pages did not change.
            selectColumn(selectId);
        }
        columnsChanged = false;
    }

    /** What the pages are made of, in their order. */
    private String pagesKey() {
        // For example, id 5, site 2, column 9, name A and no link give "5/2/9/A/null;"; any change
        // in order or in a single field changes the key.
        StringBuilder sb = new StringBuilder();
        for (Column c : columns) {
            sb.append(c.id).append('/').append(c.siteId).append('/').append(c.columnId).append('/')
                    .append(c.name).append('/').append(c.linkUrl).append(';');
        }
        return sb.toString();
    }

    private static Column column(long id, long siteId, long columnId, String name, String linkUrl) {
        Column c = new Column();
        c.id = id;
        c.siteId = siteId;
        c.columnId = columnId;
        c.name = name;
        c.linkUrl = linkUrl;
        return c;
    }

    private void showEmpty() {
        // This acts only when there are no columns, so a failed fetch leaves any stored pages on
        // screen.
        if (columns.isEmpty()) {
            emptyLayout.setVisibility(View.VISIBLE);
            emptyView.setMovieResource(R.drawable.no_data);
            pager.setVisibility(View.GONE);
        }
    }

    /** Shows the page of the column with that id (the first page when there is none). */
    private void selectColumn(String id) {
        int position = 0;
        // There is no break, so the last match wins; with no match, position stays 0.
        for (int i = 0; i < columns.size(); i++) {
            if (String.valueOf(columns.get(i).id).equals(id)) {
                position = i;
            }
        }
        if (!columns.isEmpty()) {
            // The pager jumps without animation, and the tab strip is moved to match.
            pager.setCurrentItem(position, false);
            tabLayout.setCurrentTab(position);
            // selectId is rewritten from the column actually shown, so an id that no longer exists
            // is replaced by the first page's id.
            selectId = String.valueOf(columns.get(position).id);
        }
    }

    // ---- the column editor

    private void openEditor() {
        if (isScience()) {
            // The science editor is a separate screen that receives the current id; its answer
            // arrives in onActivityResult.
            Intent intent = new Intent(activity, SudaScienceNewsColumnEditActivity.class);
            intent.putExtra("selectId", selectId);
            startActivityForResult(intent, REQUEST_SCIENCE_EDIT);
            return;
        }
        // Both edit flags start cleared, so only changes made in this editing session trigger a
        // save on close.
        SeuMobileApplication.newsColumnEdit = false;
        RssColumnEdited = false;
        try {
            // The editor edits this static list in place; it starts with the stored shown columns
            // in their order.
            AllColumnAdapter.navigationRssData.clear();
            AllColumnAdapter.navigationRssData.addAll(queryShownColumns());
        } catch (SQLException e) {
            SeuLogUtil.error(e);
        }
        // Options are read before the adapters are built, so both lists are filled when the panel
        // opens.
        readOptions();
        // With NewsType 1 a removed column goes back to the option table, and the options are
        // added from their own list; otherwise a removed column is only hidden and the options
        // are a grid of the editor.
        List<String> rows = Urls.NewsType == 1 ? Arrays.asList("canDrag") : Arrays.asList("canDrag", "add");
        allColumnAdapter = new AllColumnAdapter(activity, rows, selectId);
        allColumnView.setAdapter(allColumnAdapter);
        if (Urls.NewsType == 1) {
            addColumnAdapter = new NewAddColumnAdapter(activity, AllColumnAdapter.rssOptionsDta);
            addColumnView.setAdapter(addColumnAdapter);
            addTitle.setVisibility(View.VISIBLE);
            addColumnView.setVisibility(View.VISIBLE);
        } else {
            addColumnAdapter = null;
            addTitle.setVisibility(View.GONE);
            addColumnView.setVisibility(View.GONE);
        }
        editorLayout.setVisibility(View.VISIBLE);
        // Only a logged-in user's options are refreshed from the portal; a guest sees the stored
        // ones.
        if (SeuMobileUtil.getCurrentUser() != null) {
            fetchOptions();
        }
    }

    private void closeEditor() {
        SeuMobileApplication.newsColumnEdit = false;
        // A save happens only when the editor reported a change; saveColumns sets columnsChanged,
        // which makes the pages rebuild below.
        if (RssColumnEdited) {
            saveColumns(AllColumnAdapter.navigationRssData);
        }
        editorLayout.setVisibility(View.GONE);
        if (columnsChanged) {
            showColumns();
        }
    }

    private void notifyEditor() {
        if (allColumnAdapter != null) {
            allColumnAdapter.notifyDataSetChanged();
        }
        if (addColumnAdapter != null) {
            addColumnAdapter.notifyDataSetChanged();
        }
    }

    /** The columns not subscribed yet, from the portal's sites, stored as the user's options. */
    private void fetchOptions() {
        RequestParams params = new RequestParams();
        params.setNeedLogin(true);
        SeuHttpClient.getClient().get(Urls.QueryAllSiteAndColumnUrl, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The answer is dropped if the fragment was detached before it arrived.
                if (response == null || !isAdded()) {
                    return;
                }
                try {
                    if (response.getString("result").equals("1")) {
                        long userId = SeuMobileUtil.getCurrentUserId();
                        Dao<RssOption, Long> dao = DBHelper.getInstance(activity).getRssOptionDao();
                        // All of the user's stored options are removed first, so options the
                        // portal no longer lists disappear.
                        dao.delete(dao.queryForEq("userId", userId));
                        JSONArray sites = response.getJSONArray("data");
                        for (int i = 0; i < sites.length(); i++) {
                            JSONObject site = sites.getJSONObject(i);
                            JSONArray list = site.getJSONArray("columns");
                            for (int j = 0; j < list.length(); j++) {
                                JSONObject c = list.getJSONObject(j);
                                // Columns flagged isChecked are skipped, and only the rest become
                                // options.
                                if (c.getBoolean("isChecked")) {
                                    continue;
                                }
                                RssOption option = new RssOption();
                                // The row id is the column id, so a column listed under two sites
                                // ends up as one row, with the later site winning through
                                // createOrUpdate.
                                option.setId(c.getLong("columnId"));
                                // isChange true gives column type 2, and false gives 1.
                                option.setColumnType(c.getBoolean("isChange") ? 2 : 1);
                                option.setColumnName(c.getString("columnName"));
                                option.setColumnId(c.getLong("columnId"));
                                option.setSiteId(site.getLong("siteId"));
                                option.setUserId(userId);
                                dao.createOrUpdate(option);
                            }
                        }
                        // The table is read back through readOptions, which also drops columns
                        // already shown, and then the editor is redrawn.
                        readOptions();
                        notifyEditor();
                    } else {
                        SeuLogUtil.error(TAG, response.getString("reason"));
                    }
                } catch (JSONException | SQLException e) {
                    SeuLogUtil.error(e);
                }
            }
        });
    }

    /**
     * Fills the editor's addable columns: the user's options and, unless NewsType is 1, the
     * user's hidden columns; a column that is shown is not offered.
     */
    private void readOptions() {
        List<RssOption> options = new ArrayList<>();
        try {
            long userId = SeuMobileUtil.getCurrentUserId();
            DBHelper helper = DBHelper.getInstance(activity);
            // Stored options come first in this list, so on a duplicate column id they win over
            // hidden columns.
            List<RssOption> all = new ArrayList<>(helper.getRssOptionDao().queryForEq("userId", userId));
            if (Urls.NewsType != 1) {
                // Hidden news columns (isShowNav 0) become options that keep their own row id and
                // use queryType as their column type.
                for (NavigationRss rss : helper.getNavRssDao().queryBuilder().where().ne("id", 0).and()
                        .eq("isShowNav", 0).and().eq("userId", "" + userId).query()) {
                    RssOption option = new RssOption();
                    option.setId(rss.getId());
                    option.setColumnType(rss.getQueryType());
                    option.setColumnName(rss.getName());
                    option.setColumnId(rss.getColumnId());
                    option.setSiteId(rss.getSiteId());
                    option.setUserId(userId);
                    all.add(option);
                }
            }
            // taken starts with the editor's shown columns. Each option is kept only if its column
            // id is not taken yet, and keeping it marks the id as taken. For example, shown 3 and
            // options 3, 4, 4 give a single option, for column 4.
            List<Long> taken = new ArrayList<>();
            for (NavigationRss rss : AllColumnAdapter.navigationRssData) {
                taken.add(rss.getColumnId());
            }
            for (RssOption option : all) {
                if (!taken.contains(option.getColumnId())) {
                    taken.add(option.getColumnId());
                    options.add(option);
                }
            }
        } catch (SQLException e) {
            SeuLogUtil.error(e);
        }
        // The list is refilled in place because it is a static field shared with the editor's
        // adapters.
        AllColumnAdapter.rssOptionsDta.clear();
        AllColumnAdapter.rssOptionsDta.addAll(options);
    }

    /**
     * Stores the columns in their order as the user's shown ones (the others hidden) and sends
     * them to the portal.
     */
    private void saveColumns(List<NavigationRss> list) {
        long userId = SeuMobileUtil.getCurrentUserId();
        // The method works on a snapshot of the given list, and the same snapshot is sent to the
        // portal below.
        List<NavigationRss> shown = new ArrayList<>(list);
        try {
            Dao<NavigationRss, Long> dao = DBHelper.getInstance(activity).getNavRssDao();
            List<Long> ids = new ArrayList<>();
            for (int i = 0; i < shown.size(); i++) {
                NavigationRss rss = shown.get(i);
                // Positions become sort 1, 2, 3 in list order, and every listed row is marked
                // shown for the current user.
                rss.setSort(i + 1);
                rss.setIsShowNav(1);
                rss.setUserId(userId);
                dao.createOrUpdate(rss);
                ids.add(rss.getId());
            }
            // Rows still stored as shown but missing from the list are hidden rather than deleted,
            // so readOptions can offer them again when NewsType is not 1.
            for (NavigationRss rss : queryShownColumns()) {
                if (!ids.contains(rss.getId())) {
                    rss.setIsShowNav(0);
                    dao.update(rss);
                }
            }
        } catch (SQLException e) {
            SeuLogUtil.error(e);
        }
        RssColumnEdited = false;
        // These flags change even when the database write failed, because the catch above only
        // logs.
        columnsChanged = true;
        // A guest's order is kept on the phone only.
        if (SeuMobileUtil.getCurrentUser() == null) {
            return;
        }
        // Each column is sent as siteId, columnId, name and id, in list order.
        JSONArray subscription = new JSONArray();
        try {
            for (NavigationRss rss : shown) {
                JSONObject o = new JSONObject();
                o.put("siteId", rss.getSiteId());
                o.put("columnId", rss.getColumnId());
                o.put("name", rss.getName());
                o.put("id", rss.getId());
                subscription.put(o);
            }
        } catch (JSONException e) {
            SeuLogUtil.error(e);
        }
        RequestParams params = new RequestParams();
        // The subscription is sent as a single JSON text parameter of a GET request.
        params.add("subscription", subscription.toString());
        params.setNeedLogin(true);
        SeuHttpClient.getClient().get(Urls.SaveUserSubUrl, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.getString("result").equals("1")) {
                        ToastUtil.show("订阅同步成功");
                        // the portal's columns as saved, with what only it knows (a link column's address)
                        if (isAdded()) {
                            fetchColumns("");
                        }
                    } else {
                        ToastUtil.show("订阅同步失败");
                    }
                } catch (JSONException e) {
                    SeuLogUtil.error(e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ToastUtil.show("订阅同步失败");
            }
        });
    }

    /** From the news column editor (codes of NewsFreshEvent). */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewsFreshEvent(NewsFreshEvent event) {
        // Only codes 1 to 5 act. Codes 1 and 2 mark the editor's list as edited and recompute the
        // options, so an added column leaves the options and a removed one returns to them.
        switch (event.type) {
            case 1:
                // a column was added: the one carried, or the rows written to the database
                RssColumnEdited = true;
                if (event.navigationRss != null) {
                    AllColumnAdapter.navigationRssData.add(event.navigationRss);
                } else {
                    addStoredColumns();
                }
                readOptions();
                notifyEditor();
                break;
            case 2:
                // a column went back to the options
                RssColumnEdited = true;
                readOptions();
                notifyEditor();
                break;
            case 3:
                // This saves at once without closing the editor; the pages rebuild when the editor
                // closes, through columnsChanged.
                saveColumns(event.listNa);
                break;
            case 4:
                notifyEditor();
                break;
            case 5:
                // selectId is set first, so the rebuild inside closeEditor already keeps this
                // column; selectColumn then shows it.
                selectId = String.valueOf(event.navigationRss.getId());
                closeEditor();
                selectColumn(selectId);
                break;
            default:
                break;
        }
    }

    /** Adds the stored shown columns that the editor's list lacks, keeping its order. */
    private void addStoredColumns() {
        try {
            for (NavigationRss rss : queryShownColumns()) {
                boolean listed = false;
                // Rows are matched by id using equals, so boxed ids compare by value. For example,
                // list 4, 2 and stored 2, 4, 6 give 4, 2, 6.
                for (NavigationRss r : AllColumnAdapter.navigationRssData) {
                    listed |= r.getId().equals(rss.getId());
                }
                if (!listed) {
                    AllColumnAdapter.navigationRssData.add(rss);
                }
            }
        } catch (SQLException e) {
            SeuLogUtil.error(e);
        }
    }

    /** From the science column editor: the stored columns changed, or one was chosen. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScienceNewsFreshEvent(SudaScienceNewsFreshEvent event) {
        if (event.type == 3) {
            // This only marks the change; the pages rebuild in onActivityResult when the editor
            // returns.
            columnsChanged = true;
        } else if (event.type == 5 && event.navigationRss != null) {
            selectId = String.valueOf(event.navigationRss.getId());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results for other requests change nothing.
        if (requestCode != REQUEST_SCIENCE_EDIT || resultCode != Activity.RESULT_OK) {
            return;
        }
        // the editor answers the chosen column's id as a Long, or the id it was given as a String
        Object chosen = data == null || data.getExtras() == null ? null : data.getExtras().get("selectId");
        if (chosen != null) {
            // String.valueOf gives the same text for both forms, e.g. Long 12 and "12" both become
            // "12", matching the ids that selectColumn compares.
            selectId = String.valueOf(chosen);
        }
        PreferenceUtil pref = PreferenceUtil.getInstance(activity);
        // The pages rebuild when an event reported a change or the stored flag is set, and the
        // flag is cleared first so it acts only once. Otherwise only the selection moves.
        if (columnsChanged || pref.queryPersistSysBoolean(SeuMobileUtil.ScienceRssColumnIsEdited)) {
            pref.savePersistSys(SeuMobileUtil.ScienceRssColumnIsEdited, false);
            showColumns();
        } else {
            selectColumn(selectId);
        }
    }
}
