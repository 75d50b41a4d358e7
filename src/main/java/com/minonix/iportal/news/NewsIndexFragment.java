/*
 * Shows one site column's news as a list, serving pages from a local ORMLite article table and
 * refilling that table from the column's articles endpoint; when a non-empty link is given, a web
 * view is shown in place of the list. Each load starts with MyReadArticleTask, which reads the
 * next page after the rowId cursor and then either renders it or calls getArticleDataFromNet. A
 * successful request stores the column's pics on its NavigationRss row and passes the parsed
 * articles to MyInsertArticleDBTask. That task writes them, first clearing the column's rows on a
 * pull-to-refresh, and then starts a new read. The hasQueryOnNet flag makes that second read
 * render instead of requesting again, and render() ends whichever refresh or load-more gesture is
 * pending.
 */
package com.minonix.iportal.news;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.luck.picture.lib.decoration.WrapContentLinearLayoutManager;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.db.news.NavigationRss;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.news.adapter.IndexNewsAdapter;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.NoFastClickUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.RecyclerViewDivider;
import com.minonix.iportal.view.SeuWebView;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import cz.msebera.android.httpclient.Header;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsIndexFragment extends SudyFragment {

    /**
     * Mixed list shared with the adapter: on the first page, index 0 may hold the column's
     * top-articles JSON string, and Article rows follow.
     */
    private List<Object> data;
    private SwipeRecyclerView newsRecyclerView;
    private IndexNewsAdapter adapter;
    private SmartRefreshLayout smartRefreshLayout;
    private long siteId;//网站的id
    private long columnId;//栏目id
    /**
     * Read by MyInsertArticleDBTask: true makes it delete the column's cached rows before
     * inserting, false only adds or updates rows.
     */
    private boolean isRefresh = true;//是刷新，还是加载更多
    private Dao<Article, Long> articleDao;
    private LinearLayout emptyLayout;
    private GifMovieView emptyView;
    private DBHelper dbHelper;
    /**
     * Set just before each request and cleared by refresh and load more, so the read that follows
     * a request (or its failure) renders what is cached instead of calling the network again.
     */
    private boolean hasQueryOnNet = false;//是否已经从网络上加载文章过了
    /**
     * Paging cursor: reads and requests ask for rows after this rowId; 0 marks the first page, and
     * a read on it clears data before adding rows.
     */
    private long rowId = 0;//位置索引
    private String linkUrl;
    private SeuWebView webView;
    private LinearLayout mNewsIndexLl;//列表的父布局

    /**
     * 避免重复触发加载更多、刷新
     */
    private boolean isLoadingMore = false;
    /**
     * render() clears whichever of the two flags is set, checking load-more first.
     */
    private boolean isRefreshing = false;

    /**
     * Lazily fetched and also called from background tasks; onDestroy closes and nulls it, so a
     * later call gets a fresh instance.
     */
    private DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(activity);
        }
        return dbHelper;
    }

    private MainActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be MainActivity or this cast throws ClassCastException.
        activity = (MainActivity) context;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // adapter is created in initView, so this relies on onViewCreated having run for this
        // view.
        adapter.onDestroy();
    }

    public static NewsIndexFragment newInstance(long siteId, long columnId, String linkUrl) {
        NewsIndexFragment fragement = new NewsIndexFragment();
        fragement.siteId = siteId;
        fragement.columnId = columnId;
        fragement.data = new ArrayList<>();
        fragement.linkUrl = linkUrl;
        return fragement;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_index, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    private void initView(View parent) {
        // The adapter below receives this same list instance; the handlers and tasks mutate it in
        // place, so it must not be reassigned after the adapter is built.
        data = new ArrayList<>();
        emptyLayout = parent.findViewById(R.id.empty_layout);
        emptyView = parent.findViewById(R.id.empty_view);
        mNewsIndexLl = parent.findViewById(R.id.news_index_ll);
        smartRefreshLayout = parent.findViewById(R.id.refresh_layout);
        newsRecyclerView = parent.findViewById(R.id.index_recyclerview);
        newsRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(activity));

        // In this index mode the list gets 50dp of bottom padding and the load-more footer stays
        // hidden until a load-more starts.
        if (Urls.IndexType == 2) { //走马灯首页
            mNewsIndexLl.setPadding(0, 0, 0, UICommonUtil.dp2px(activity, 50));
            updateFooterState(true, false, false);
        }

        //添加分隔线
        newsRecyclerView.addItemDecoration(new RecyclerViewDivider().setDividerColor(ContextCompat.getColor(activity, R.color.spec_background_color)));

        webView = parent.findViewById(R.id.news_index_webview);
        // A non-empty link hides the refresh layout and shows the web page, though the list is
        // still built and loaded behind it.
        if (linkUrl != null && linkUrl.length() > 0) {
            webView.loadUrl(linkUrl);
            webView.setVisibility(View.VISIBLE);
            smartRefreshLayout.setVisibility(View.GONE);
        }
        adapter = new IndexNewsAdapter(activity, data, siteId, columnId);
        //添加adapter
        newsRecyclerView.setAdapter(adapter);
        // A recreated view starts again at the first page and may go to the network.
        hasQueryOnNet = false;
        rowId = 0;

        try {
            initData();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The loading animation stays up until a read finds articles and hides emptyLayout, or a
        // read finds nothing and swaps in the no-news image.
        emptyLayout.setVisibility(View.VISIBLE);
        emptyView.setMovieResource(R.drawable.iportal_loading);

        // 点击事件
        adapter.setOnItemClickListener(position -> {

            // Positions can hold the top-articles string, which is not an Article and is ignored
            // here.
            if (data.get(position) instanceof Article) {
                if (!NoFastClickUtil.isFastDoubleClick()) {

                    Article a = (Article) data.get(position);
                    // Office and PDF links open the download screen and every other URL opens the
                    // detail screen; endsWith is case-sensitive, so a URL ending in ".PDF" goes to
                    // the detail screen.
                    if (a.getArticleUrl().endsWith(".docx") || a.getArticleUrl().endsWith(".doc") || a.getArticleUrl().endsWith(".xlsx") || a.getArticleUrl().endsWith(".xls") || a.getArticleUrl().endsWith(".pptx") || a.getArticleUrl().endsWith(".ppt") || a.getArticleUrl().endsWith(".pdf")) {
                        Intent i = new Intent(activity, ArticleFileDownLoadActivity.class);
                        i.putExtra("articleUrl", a.getArticleUrl());
                        startActivity(i);
                    } else {
                        Intent i = new Intent(activity, ArticleDetailActivity.class);
                        i.putExtra("articleId", a.getId());
                        i.putExtra("siteId", siteId);
                        i.putExtra("articleUrl", a.getArticleUrl());
                        i.putExtra("articleTitle", a.getTitle());
                        i.putExtra("commentNeedConfirm", a.getCommentNeedConfirm());
                        i.putExtra("commentState", a.getCommentState());
                        startActivity(i);
                    }
                }
            }

        });
        // 刷新事件
        smartRefreshLayout.setOnRefreshListener(refreshLayout -> {
            // A refresh skips the cache read and requests page one from the network; isRefresh
            // makes the insert task wipe the column first, and rowId 0 makes the read after it
            // rebuild data.
            if (!isRefreshing) {
                isRefreshing = true;
                isRefresh = true;
                rowId = 0;
                hasQueryOnNet = false;
                getArticleDataFromNet();
            }
        });
        // 加载更多
        smartRefreshLayout.setOnLoadMoreListener(refreshLayout -> {
            // Load more reads the next cached page after rowId; resetting hasQueryOnNet lets a
            // short cached page trigger a request using the same cursor.
            if (!isLoadingMore) {
                isLoadingMore = true;
                isRefresh = false;
                hasQueryOnNet = false;

                if (Urls.IndexType == 2) {
                    updateFooterState(false, true, false);
                }
                new MyReadArticleTask().execute();
            }

        });
    }

    /**
     * 控制加载更多footer的显示与隐藏
     */
    private void updateFooterState(boolean isNeedHideNow, boolean isNeedShowNow, boolean isNeedHideDelay) {
        if (isNeedHideNow) {
            // Posted so it runs after the layout pass, when the footer view is in place to hide.
            smartRefreshLayout.post(() -> smartRefreshLayout.getRefreshFooter().getView().setVisibility(View.INVISIBLE));
        }

        if (isNeedShowNow) {
            smartRefreshLayout.getRefreshFooter().getView().setVisibility(View.VISIBLE);
        }

        if (isNeedHideDelay) {
            // The 500 ms delay matches the delay render() uses before finishLoadMore in this index
            // mode.
            smartRefreshLayout.postDelayed(() -> {
                smartRefreshLayout.getRefreshFooter().getView().setVisibility(View.INVISIBLE);
            }, 500);

        }
    }

    private void initData() {
        new MyReadArticleTask().execute();
    }

    /**
     * Reads one page of the column from the database off the main thread, then on the main thread
     * fills data and decides whether to fetch from the network.
     */
    class MyReadArticleTask extends AsyncTask<Object, Integer, List<Article>> {

        @Override
        protected List<Article> doInBackground(Object... params) {
            List<Article> articleList = new ArrayList<>();
            try {
                articleDao = getHelper().getArticleDao();
                QueryBuilder<Article, Long> queryBuilder = articleDao.queryBuilder();
                // Up to PageSize rows of this column with rowId above the cursor, sorted by top
                // descending and then rowId ascending. With rowId 0 this is the first page; if
                // that page ends at rowId 40, the next read asks for rowId > 40.
                queryBuilder.limit((long) SettingManager.PageSize);
                queryBuilder.orderBy("top", false);
                queryBuilder.orderBy("rowId", true);
                queryBuilder.where().gt("rowId", rowId).and().eq("columnId", columnId);
                articleList = queryBuilder.query();
                Log.e("jyang", "columnId:" + columnId + "数量阅读：" + articleList.size());
                // iconUrls holds a JSON array string; entries containing "empty.gif" are left out
                // of the in-memory icon list. A parse error stops the loop but still returns the
                // rows already queried.
                for (Article article : articleList) {
                    String iconUrls = article.getIconUrls();
                    if (iconUrls != null) {
                        JSONArray jsonArray = new JSONArray(iconUrls);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            //过滤掉empty.gif占位图
                            if (!jsonArray.get(i).toString().contains("empty.gif")) {
                                article.getIconUrlList().add(jsonArray.get(i).toString());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            return articleList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<Article> articleList) {
            // First page only: the top-articles JSON from the NavigationRss row goes in front of
            // the articles when it parses to a non-empty array.
            if (rowId == 0) {
                data.clear();
                try {
                    NavigationRss navigationRss = getHelper().getNavRssDao().queryBuilder().where().eq("siteId", siteId).and().eq("columnId", columnId).queryForFirst();
                    if (navigationRss != null && navigationRss.getTopArticles() != null && navigationRss.getTopArticles().length() > 0) {
                        JSONArray jsonArray = new JSONArray(navigationRss.getTopArticles());
                        if (jsonArray.length() > 0) {
                            data.add(navigationRss.getTopArticles());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                }

            }
            //查询缓存时间
            Long time = PreferenceUtil.getInstance(activity).queryCacheUserLong("NewsIndexFragment_" + siteId + "_" + columnId);
            //网络可用且本次未从网络获取过文章，并且缓存超过三十分钟或本地不足一页时，从网络上获取文章
            boolean isSameDay = DateUtil.isInThreetyMinutes(time);
            // Example: a first read returning 3 rows with PageSize 10 calls the network even
            // inside the time window, while a full page inside the window renders from cache.
            // After a request, hasQueryOnNet stops the follow-up read from asking again.
            if (!hasQueryOnNet && NetWorkHelper.isNetworkAvailable(activity) && (!isSameDay || articleList.size() < SettingManager.PageSize)) {
                getArticleDataFromNet();
            } else {
                // An empty read on a later page leaves the shown items alone and just ends the
                // gesture; the no-news image appears only when data is empty too.
                if (articleList.size() == 0) {
                    if (data.size() == 0) {
                        emptyLayout.setVisibility(View.VISIBLE);
                        emptyView.setMovieResource(R.drawable.newstip);
                        smartRefreshLayout.setVisibility(View.GONE);
                    }
                } else {
                    emptyLayout.setVisibility(View.GONE);
                    smartRefreshLayout.setVisibility(View.VISIBLE);
                    // Advance the cursor to the last row read so the next load-more continues
                    // after it.
                    rowId = articleList.get(articleList.size() - 1).getRowId();
                    data.addAll(articleList);
                }
                render();
            }
            super.onPostExecute(articleList);
        }
    }

    /**
     * Writes fetched articles to the database off the main thread, then rereads the page from the
     * database on the main thread.
     */
    class MyInsertArticleDBTask extends AsyncTask<Object, Integer, List<Article>> {
        @Override
        protected List<Article> doInBackground(Object... params) {
            List<Article> articleList = (List<Article>) params[0];
            try {
                articleDao = getHelper().getArticleDao();
                if (isRefresh) {
                    // 下拉刷新，删除缓存重新载入
                    articleDao.executeRaw("delete from t_m_article where columnId=?", "" + columnId);
                }

                insertArticleDB(articleList);

            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            return articleList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<Article> articleList) {
            // hasQueryOnNet is already true here, so this read renders whatever the database now
            // holds instead of requesting again.
            new MyReadArticleTask().execute();
            super.onPostExecute(articleList);
        }
    }

    private void getArticleDataFromNet() {
        // Set before the request so the read started by either callback does not request again.
        hasQueryOnNet = true;
        RequestParams params = new RequestParams();
        params.put("siteId", siteId + "");
        params.put("columnId", columnId + "");
        // The cursor goes to the server so it returns rows after the ones already cached; 0 asks
        // for the first page.
        params.put("rowId", rowId);
        params.put("pageSize", SettingManager.PageSize + "");
        Log.e("jyang", "article 请求开始：" + "siteId:" + siteId + "columnId" + columnId);
        SeuHttpClient.getClient().post(Urls.ArticlesByColumnId_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.e("jyang", "article 请求onFailure：" + String.valueOf(errorResponse));
                // A failed request falls back to the cache; the read then shows cached rows or the
                // no-news image.
                new MyReadArticleTask().execute();
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                //缓存时间
                PreferenceUtil.getInstance(activity).saveCacheUser("NewsIndexFragment_" + siteId + "_" + columnId, System.currentTimeMillis());
                if (response == null) {
                    super.onSuccess(statusCode, headers, response);
                    return;
                }
                try {
                    Log.e("jyang", "article 请求onSuccess：" + response.toString());
                    String result = response.getString("result");
                    // Any result other than "1" is treated as no more news.
                    if (result.equals("1")) {
                        // 获取到了数据
                        JSONObject responseData = response.getJSONObject("data");

                        //保存pics数据到栏目表中
                        JSONArray jArrays = responseData.getJSONArray("pics");
                        try {
                            Dao<NavigationRss, Long> navigationRssDao = getHelper().getNavRssDao();
                            NavigationRss navigationRss = navigationRssDao.queryBuilder().where().eq("siteId", siteId).and().eq("columnId", columnId).queryForFirst();
                            if (navigationRss != null) {
                                navigationRss.setTopArticles(jArrays.toString());
                                navigationRssDao.update(navigationRss);
                            }else {
                                navigationRss = new NavigationRss();
                                navigationRss.setId(0);
                                navigationRss.setColumnId(columnId);
                                navigationRss.setSiteId(siteId);
                                navigationRss.setTopArticles(jArrays.toString());
                                navigationRss.setName("");
                                navigationRssDao.createOrUpdate(navigationRss);
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                            SeuLogUtil.error(e);
                        }

                        JSONArray jsonArray = responseData
                                .getJSONArray("articles");

                        List<Article> articleList = new ArrayList<Article>();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            Article item = new Article();
                            JSONObject articlejson = jsonArray
                                    .getJSONObject(i);
                            // 设置每个属性
                            item.setId(Article.localId(Long.parseLong(articlejson
                                    .getString("id")), columnId));
                            item.setArticleUrl(articlejson
                                    .getString("articleUrl"));
                            item.setCommentCount(Integer
                                    .parseInt(articlejson
                                            .getString("commentCount")));
                            item.setFrom(articlejson.getString("from"));
                            item.setIconUrls(articlejson.getString("iconUrls"));

                            String title = articlejson.getString("title");
                            SeuMobileUtil converttool = new SeuMobileUtil();
                            item.setTitle(converttool
                                    .escapeCharacter(title));

                            // Only the exact string "1" marks a special topic.
                            item.setSpecialTopic((articlejson.getString("isSpecialTopic") != null && articlejson.getString("isSpecialTopic").equals("1")));
                            item.setPublishTimestamp(Long.parseLong(articlejson.getString("publishTimestamp")));
                            item.setColumnId(columnId);
                            item.setSiteId(siteId);
                            item.setRowId(Long.parseLong(articlejson.getString("rowId")));
                            // commentState and isNeedConfirm default to 0 when absent from the
                            // response.
                            item.setCommentState(articlejson.has("commentState") ? articlejson.getInt("commentState") : 0);
                            item.setCommentNeedConfirm(articlejson.has("isNeedConfirm") ? articlejson.getInt("isNeedConfirm") : 0);
                            if (articlejson.has("dateFormat")) {
                                item.setDateFormat(articlejson.getString("dateFormat"));
                            } else {
                                // Fallback format when the response has no dateFormat.
                                item.setDateFormat("yyyy-MM-dd HH:mm");
                            }
                            item.setType(articlejson.getString("type"));
                            item.setVideoPath(articlejson.getString("videoPath"));
                            if (articlejson.has("videoThumb")) {
                                item.setVideoThumb(articlejson.getString("videoThumb"));
                            }

                            item.setContent(articlejson.getString("content"));

                            item.setVisitCount(articlejson.getString("visitCount"));

                            //初始化iconUrlList
                            String iconUrls = item.getIconUrls();
                            try {
                                JSONArray jsonArray1 = new JSONArray(iconUrls);
                                for (int j = 0; j < jsonArray1.length(); j++) {
                                    item.getIconUrlList().add(jsonArray1.get(j).toString());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            }

                            articleList.add(item);
                        }
                        //插入缓存
                        new MyInsertArticleDBTask().execute(articleList);
                    } else {
                        // 没有更多信息
                        emptyLayout.setVisibility(View.VISIBLE);
                        emptyView.setMovieResource(R.drawable.newstip);
                        smartRefreshLayout.setVisibility(View.GONE);
                        render();
                        SeuLogUtil.error("TAG", response.getString("reason"));
                    }
                } catch (JSONException e) {
                    // A missing key aborts parsing of the whole response, so no insert or reread
                    // follows.
                    SeuLogUtil.error(e);
                }
                super.onSuccess(statusCode, headers, response);
            }
        });
    }

    /**
     * articleDao must already be set, which MyInsertArticleDBTask does just before calling this.
     * callBatchTasks runs every createOrUpdate as one batch, so existing ids are updated instead
     * of duplicated.
     */
    private void insertArticleDB(final List<Article> list) throws Exception {
        articleDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (Article article : list) {
                    articleDao.createOrUpdate(article);
                }
                return null;
            }
        });
    }

    /**
     * 完成加载更多 or 刷新
     */
    private void render() {
        // The adapter shares data, so this redraws whatever the read task put there.
        adapter.notifyDataSetChanged();

        if (isLoadingMore) {
            isLoadingMore = false;

            // In this index mode the footer fades out after 500 ms and load-more finishes on the
            // same delay, so the footer is hidden before the layout settles.
            if (Urls.IndexType == 2) {
                updateFooterState(false, false, true);
                smartRefreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        smartRefreshLayout.finishLoadMore();
                    }
                }, 500);
            } else {
                smartRefreshLayout.finishLoadMore();
            }

        } else if (isRefreshing) {
            isRefreshing = false;
            smartRefreshLayout.finishRefresh();
        }
    }

    @Override
    public void onDestroy() {
        // Closes the helper opened by getHelper and nulls it so later calls open a new one.
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
        super.onDestroy();
    }

}
