/*
 * Shows one news column of a site as a paged article list, or as a plain web page when a link URL
 * is supplied. Articles travel from the server into the local database and are displayed by
 * reading them back from there. A successful request saves the top pictures and the articles, the
 * insert task then starts the read task, and the read task appends a page to mData and calls
 * render. The paging cursor and the state flags are shared across these steps and across the
 * tasks' main-thread callbacks. A per-column fetch time kept in preferences decides whether a read
 * goes on to the network.
 */
package com.minonix.iportal.customized;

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

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.luck.picture.lib.decoration.WrapContentLinearLayoutManager;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.db.news.ScienceArticle;
import com.minonix.iportal.db.news.ScienceNavigationRss;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.news.ArticleFileDownLoadActivity;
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
import com.minonix.iportal.view.SeuWebView;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import cz.msebera.android.httpclient.Header;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the adapter's item-click listener and as the refresh layout's pull-to-refresh and
 * load-more listener; all three are registered only in the list branch of onViewCreated.
 */
public class SudaScienceIndexFragment extends SudyFragment implements SudaScienceIndexAdapter.OnItemClickListener, OnRefreshListener, OnLoadMoreListener {

    /**
     * Sent to the server as request parameters and used to filter both the stored articles and the
     * stored top-picture row.
     */
    private long mColumnId;
    private long mSiteId;
    /**
     * Set in onAttach; used as the context for the database helper, preferences, the network check
     * and intents.
     */
    private SudyActivity activity;
    /**
     * Items shared with the adapter, which holds this same list, so changes followed by
     * notifyDataSetChanged appear on screen. On the first page an optional String holding the
     * top-picture JSON array comes first, followed by ScienceArticle items.
     */
    private List<Object> mData;
    /**
     * Assigned on a background thread by each task before use; insertArticleDB relies on the
     * insert task having set it first.
     */
    private Dao<ScienceArticle, Long> articleDao;
    private SwipeRecyclerView mScienceIndexRv;
    private SmartRefreshLayout mScienceRefresh;
    private LinearLayout mEmptyLayout;
    private GifMovieView mEmptyView;
    private SudaScienceIndexAdapter adapter;
    /**
     * True once a request has been sent in the current round. It stops the read that follows a
     * save or a failed request from calling the server again, which would otherwise repeat fetch,
     * save and read without end.
     */
    private boolean hasQueryOnNet = false;
    /**
     * rowId of the last article appended. Reads take stored rows with a larger rowId, and the
     * request sends it to the server as the paging cursor. Zero marks the first page, which makes
     * the read task clear the list.
     */
    private long rowId = 0; // 动态rowId
    /**
     * When true, the insert task deletes every stored article of this column before saving, so a
     * refresh replaces the column instead of merging into it.
     */
    private boolean isRefresh = true;//是否刷新数据
    /**
     * Together with isRefreshing, this blocks a second gesture while one is running and tells
     * render which finish call to make.
     */
    private boolean isLoadingMore = false;//是否显示加载动画
    private boolean isRefreshing = false;
    /**
     * When non-empty, the fragment shows this URL in the web view and builds no list.
     */
    private String mLinkUrl;
    private SeuWebView mScienceWebView;

    /**
     * 获取实例的方式，必须用此静态方法生成实例
     */
    public static SudaScienceIndexFragment newInstance(long siteId, long columnId, String linkUrl) {
        // Fields are set directly and also copied into the arguments. onViewCreated reads the
        // arguments back, so the values survive when the system recreates the fragment and these
        // direct assignments are lost.
        SudaScienceIndexFragment fragment = new SudaScienceIndexFragment();
        fragment.mColumnId = columnId;
        fragment.mSiteId = siteId;
        fragment.mLinkUrl = linkUrl;
        fragment.mData = new ArrayList<Object>();
        Bundle args = new Bundle();
        args.putLong("siteId", siteId);
        args.putLong("columnId", columnId);
        args.putString("linkUrl", linkUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException unless the host activity is a SudyActivity.
        activity = (SudyActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_suda_science_index, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mSiteId = args.getLong("siteId");
            mColumnId = args.getLong("columnId");
            mLinkUrl = args.getString("linkUrl");
        }
        // A fresh list each time the view is built; the adapter created below wraps this instance.
        mData = new ArrayList<Object>();
        mScienceRefresh = (SmartRefreshLayout) view.findViewById(R.id.refresh_layout);
        // Keeps the load-more footer hidden until a load-more starts.
        updateFooterState(true, false, false);
        mScienceIndexRv = (SwipeRecyclerView) view.findViewById(R.id.index_rv);
        mScienceIndexRv.setLayoutManager(new WrapContentLinearLayoutManager(activity));
        mScienceWebView = (SeuWebView) view.findViewById(R.id.science_index_wb);
        mEmptyLayout = (LinearLayout) view.findViewById(R.id.empty_layout);
        mEmptyView = (GifMovieView) view.findViewById(R.id.empty_view);
        // In the web branch the refresh layout is hidden, and no adapter or listeners are set, so
        // the click, refresh and load-more callbacks never run.
        if (mLinkUrl != null && mLinkUrl.length() > 0) {
            mScienceWebView.loadUrl(mLinkUrl);
            mScienceWebView.setVisibility(View.VISIBLE);
            mScienceRefresh.setVisibility(View.GONE);
        } else {
            adapter = new SudaScienceIndexAdapter(activity, mData, mSiteId, mColumnId);
            mScienceIndexRv.setAdapter(adapter);
            // Starting from cursor zero with no request made, the first read shows the first
            // stored page and then decides whether to fetch.
            hasQueryOnNet = false;
            rowId = 0;
            queryData();
            // The loading animation stays until a read hides it because rows were found, or swaps
            // it for the tip image when nothing is found.
            mEmptyLayout.setVisibility(View.VISIBLE);
            mEmptyView.setMovieResource(R.drawable.iportal_loading);
            adapter.setOnItemClickListener(SudaScienceIndexFragment.this);
            mScienceRefresh.setOnRefreshListener(SudaScienceIndexFragment.this);
            mScienceRefresh.setOnLoadMoreListener(SudaScienceIndexFragment.this);
        }
    }

    private void queryData() {
        // 从本地数据库获取数据
        new MyReadArticleTask().execute();
    }

    @Override
    public void onItemClickListener(int position) {
        // The leading top-picture String is skipped here; only article items open a screen, and
        // fast repeated taps are ignored.
        if (mData.get(position) instanceof ScienceArticle) {
            if (NoFastClickUtil.isFastDoubleClick()) {
                return;
            }
            ScienceArticle article = (ScienceArticle) mData.get(position);
            // 文档类地址走文件下载页
            if (article.getArticleUrl().endsWith(".docx") || article.getArticleUrl().endsWith(".doc") || article.getArticleUrl().endsWith(".xlsx") || article.getArticleUrl().endsWith(".xls") ||
                    article.getArticleUrl().endsWith(".pptx") || article.getArticleUrl().endsWith(".ppt") || article.getArticleUrl().endsWith(".pdf")) {
                Intent intent = new Intent(activity, ArticleFileDownLoadActivity.class);
                intent.putExtra("articleUrl", article.getArticleUrl());
                startActivity(intent);
            } else {
                Intent intent = new Intent(activity, SudaScienceDetailActivity.class);
                intent.putExtra("articleId", article.getId());
                intent.putExtra("siteId", mSiteId);
                intent.putExtra("articleUrl", article.getArticleUrl());
                intent.putExtra("articleTitle", article.getTitle());
                intent.putExtra("commentNeedConfirm", article.getCommentNeedConfirm());
                intent.putExtra("commentState", article.getCommentState());
                startActivity(intent);
            }
        }
    }

    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
        // Reads the next stored page after the current cursor. Clearing hasQueryOnNet lets that
        // read go on to the server when the local page is short or the fetch time is stale, and
        // isRefresh false keeps the stored rows when the new ones are saved.
        if (!isLoadingMore) {
            isLoadingMore = true;
            isRefresh = false;
            hasQueryOnNet = false;
            updateFooterState(false, true, false);
            new MyReadArticleTask().execute();
        }
    }

    @Override
    public void onRefresh(@NonNull RefreshLayout refreshLayout) {
        // Skips the database and asks the server for the first page. With isRefresh true the save
        // deletes the column's rows first, and with the cursor at zero the following read clears
        // the list and re-adds the top pictures.
        if (!isRefreshing) {
            isRefreshing = true;
            isRefresh = true;
            rowId = 0;
            hasQueryOnNet = false;
            getArticleDataFromNet();
        }
    }

    /**
     * 底部的显示和隐藏
     */
    private void updateFooterState(boolean beforeShow, boolean currentShow, boolean afterHide) {
        // Each flag is applied on its own, in order: hide now, show now, hide after 500 ms. For
        // example, render passes (false, false, true), which leaves the footer visible for half a
        // second after the new rows arrive.
        if (beforeShow) {
            mScienceRefresh.getRefreshFooter().getView().setVisibility(View.INVISIBLE);
        }
        if (currentShow) {
            mScienceRefresh.getRefreshFooter().getView().setVisibility(View.VISIBLE);
        }
        if (afterHide) {
            mScienceRefresh.postDelayed(() -> mScienceRefresh.getRefreshFooter().getView().setVisibility(View.INVISIBLE), 500);
        }
    }

    /**
     * 在网络获得数据
     */
    private void getArticleDataFromNet() {
        // Set before the request is sent, so the read that follows either callback only displays
        // data and sends no further request.
        hasQueryOnNet = true;
        RequestParams params = new RequestParams();
        params.put("siteId", mSiteId);
        params.put("columnId", mColumnId);
        // The cursor tells the server which page to return; zero asks for the first page.
        params.put("rowId", rowId);
        params.put("pageSize", SettingManager.PageSize + "");
        Log.e("scidev", "article 请求开始：siteId:" + mSiteId + "--columnId:" + mColumnId);
        SeuHttpClient.getClient().post(Urls.ArticlesByColumnId_URL, params,
                new SudyJsonHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        // On failure, falls back to whatever the database holds. Because
                        // hasQueryOnNet is already true, this read only displays.
                        new MyReadArticleTask().execute();

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        super.onSuccess(statusCode, headers, response);

                        // Records the fetch time under a key built from the site and column ids;
                        // the read task checks it to decide whether stored data is recent enough.
                        PreferenceUtil.getInstance(activity).saveCacheUser(
                                "SudaScienceIndexFragment_" + mSiteId + "_" + mColumnId,
                                System.currentTimeMillis());
                        if (null != response) {
                            try {
                                Log.e("scidev", "article 请求onSuccess：" + response.toString());
                                String result = response.getString("result");
                                // Only the string "1" counts as success; any other result shows
                                // the tip image and logs the server's reason.
                                if (result.equals("1")) {
                                    JSONObject data = response.getJSONObject("data");
                                    JSONArray array1 = data.getJSONArray("pics");

                                    //先保存到数据库
                                    Dao<ScienceNavigationRss, Long> scNavDao = DBHelper.getInstance(
                                            activity).getScienceNavRssDao();
                                    PreparedQuery<ScienceNavigationRss> querySni = scNavDao.queryBuilder()
                                            .where()
                                            .eq("siteId", mSiteId)
                                            .and()
                                            .eq("columnId", mColumnId)
                                            .prepare();
                                    ScienceNavigationRss sn = scNavDao.queryForFirst(querySni);
                                    if (sn != null) {
                                        sn.setTopArticles(array1.toString());// 存顶部图片
                                        scNavDao.update(sn);
                                    } else {
                                        ScienceNavigationRss ss = new ScienceNavigationRss();
                                        ss.setId(0L);
                                        ss.setColumnId(mColumnId);
                                        ss.setSiteId(mSiteId);
                                        ss.setTopArticles(array1.toString());
                                        ss.setName("");
                                        scNavDao.createOrUpdate(ss);// 存入数据库
                                    }
                                    // Each article object becomes a ScienceArticle. Numeric fields
                                    // arrive as strings and are parsed, and the site and column
                                    // ids come from the fragment, not from the response.
                                    JSONArray array = data.getJSONArray("articles");
                                    List<ScienceArticle> articles = new ArrayList<ScienceArticle>();
                                    for (int i = 0; i < array.length(); i++) {
                                        ScienceArticle article = new ScienceArticle();
                                        JSONObject object = array.getJSONObject(i);
                                        // The local id joins the server id and the column id, so the
                                        // same article in two columns gets distinct keys. For
                                        // example, server id 1000 in column 5 is stored as
                                        // 1000000005.
                                        article.setId(Article.localId(Long.parseLong(
                                                object.getString("id")), mColumnId));
                                        article.setArticleUrl(object.getString("articleUrl"));
                                        article.setCommentCount(
                                                Integer.parseInt(object.getString("commentCount")));
                                        article.setFrom(object.getString("from"));
                                        article.setIconUrls(object.getString("iconUrls"));
                                        String title = object.getString("title");
                                        SeuMobileUtil seuUtil = new SeuMobileUtil();
                                        article.setTitle(seuUtil.escapeCharacter(title));
                                        // The special-topic flag is true only when the field is
                                        // the string "1".
                                        article.setSpecialTopic(
                                                (object.getString("isSpecialTopic") != null) && (
                                                        object.getString("isSpecialTopic").equals("1")));
                                        article.setPublishTimestamp(Long.parseLong(
                                                object.getString("publishTimestamp")));
                                        article.setColumnId(mColumnId);
                                        // 手动添加columnId
                                        article.setSiteId(mSiteId);
                                        // 手动添加siteId
                                        article.setRowId(Long.parseLong(object.getString(
                                                "rowId")));
                                        // A missing commentState or isNeedConfirm defaults to 0,
                                        // and a missing dateFormat falls back to a fixed pattern.
                                        article.setCommentState(object.has("commentState") ? object.getInt("commentState") : 0);
                                        article.setCommentNeedConfirm(object.has("isNeedConfirm") ? object.getInt("isNeedConfirm") : 0);
                                        if (object.has("dateFormat")) {
                                            article.setDateFormat(object.getString("dateFormat"));
                                        } else {
                                            article.setDateFormat("yyyy-MM-dd HH:mm");
                                        }
                                        String content = object.getString("content");
                                        article.setContent(content);
                                        article.setVisitCount(object.getString("visitCount"));
                                        // Fills the icon list from the iconUrls JSON array. These
                                        // objects are not shown directly, because the read task
                                        // reloads them from the database and builds its own list.
                                        String urls = article.getIconUrls();
                                        JSONArray urlArray = new JSONArray(urls);
                                        for (int j = 0; j < urlArray.length(); j++) {
                                            article.getIconUrlList().add(urlArray.get(j).toString());
                                        }
                                        articles.add(article);
                                    }
                                    // 存入数据库
                                    new MyInsertArticleDBTask().execute(articles);
                                } else {
                                    // On a non-success result the list is hidden and the tip is
                                    // shown. render still runs so that a pending refresh or
                                    // load-more animation finishes.
                                    mEmptyLayout.setVisibility(View.VISIBLE);
                                    mEmptyView.setMovieResource(R.drawable.newstip);
                                    mScienceRefresh.setVisibility(View.GONE);
                                    render();
                                    SeuLogUtil.error("TAG", response.getString("reason"));
                                }
                            } catch (JSONException e) {
                                SeuLogUtil.error(e);
                            } catch (SQLException e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            }

                        }
                    }
                });
    }

    /**
     * 存入数据库的方法
     */
    private void insertArticleDB(final List<ScienceArticle> articles) throws Exception {
        // callBatchTasks runs all the writes as one batch. createOrUpdate replaces a row that has
        // the same local id, so fetching a page again does not duplicate articles.
        articleDao.callBatchTasks(() -> {
            for (ScienceArticle article : articles) {
                articleDao.createOrUpdate(article);
            }
            return null;
        });
    }

    /**
     * 所有需要刷新界面都调用该方法
     */
    private void render() {
        // Runs after every list change and ends whichever gesture is active. Load-more hides the
        // footer and finishes after 500 ms; a refresh finishes at once. Each branch resets its
        // flag so the gesture can run again, and with neither flag set the method only notifies
        // the adapter.
        adapter.notifyDataSetChanged();
        if (isLoadingMore) {
            isLoadingMore = false;
            updateFooterState(false, false, true);
            mScienceRefresh.postDelayed(() -> mScienceRefresh.finishLoadMore(), 500);
        } else if (isRefreshing) {
            isRefreshing = false;
            mScienceRefresh.finishRefresh();
        }
    }

    /**
     * 将网络获取的数据存到数据库
     */
    class MyInsertArticleDBTask
            extends AsyncTask<Object, Integer, List<ScienceArticle>> {
        @Override
        protected List<ScienceArticle> doInBackground(Object... params) {
            // params[0] is the article list built in getArticleDataFromNet.
            List<ScienceArticle> dataList = (List<ScienceArticle>) params[0];
            try {
                articleDao = DBHelper.getInstance(activity).getScienceArticleDao();
                if (isRefresh) {
                    // 刷新时删除栏目下文章数据
                    articleDao.executeRaw("delete from t_m_science_article where columnId=?",
                            mColumnId + "");
                }
                // If the delete or the insert throws, the exception is logged and the list is
                // still returned.
                insertArticleDB(dataList);
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            // Returned even when saving failed, so onPostExecute still starts a read and the
            // screen shows what the database holds.
            return dataList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<ScienceArticle> result) {
            // 存完后再次显示数据库数据
            new MyReadArticleTask().execute();
            super.onPostExecute(result);
        }
    }

    /**
     * 从数据库中读取数据并执行
     */
    class MyReadArticleTask
            extends AsyncTask<Object, Integer, List<ScienceArticle>> {
        @Override
        protected List<ScienceArticle> doInBackground(Object... params) {
            List<ScienceArticle> articles = new ArrayList<ScienceArticle>();
            try {
                // Selects the next stored page of this column: rows whose rowId exceeds the
                // cursor, top-flagged rows first, then ascending rowId, up to PageSize rows. Any
                // exception is logged and the list built so far is returned.
                articleDao = DBHelper.getInstance(activity).getScienceArticleDao();
                QueryBuilder<ScienceArticle, Long> queryBuilder;
                queryBuilder = articleDao.queryBuilder();
                queryBuilder.limit((long) SettingManager.PageSize);
                queryBuilder.orderBy("top", false);
                queryBuilder.orderBy("rowId", true);
                queryBuilder.where().gt("rowId", rowId).and()
                        .eq("columnId", mColumnId);
                articles = queryBuilder.query();
                Log.e("scidev", "columnId:" + mColumnId + "数量阅读：" + articles.size());
                for (ScienceArticle a : articles) {
                    // Rebuilds each icon list from the stored JSON and skips entries containing
                    // empty.gif; a null iconUrls leaves the list empty.
                    String url = a.getIconUrls();
                    if (url != null) {
                        JSONArray iconArray = new JSONArray(url);
                        for (int i = 0; i < iconArray.length(); i++) {
                            // 不添加empty图片
                            if (!iconArray.get(i).toString().contains("empty.gif")) {
                                a.getIconUrlList().add(iconArray.get(i).toString());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            return articles;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<ScienceArticle> result) {
            // Cursor zero means the first page, on first load or after a refresh. The list is
            // emptied, and the stored top-picture JSON text is added as the first item when it
            // parses to a non-empty array.
            if (rowId == 0) {
                // 清空列表数据
                mData.clear();
                try {
                // 添加顶部图片
                Dao<ScienceNavigationRss, Long> scNavDao = DBHelper.getInstance(
                        activity).getScienceNavRssDao();
                ScienceNavigationRss sn = scNavDao
                        .queryBuilder().where()
                        .eq("siteId", mSiteId)
                        .and()
                        .eq("columnId", mColumnId)
                        .queryForFirst();
                    if (sn != null && sn.getTopArticles() != null && sn.getTopArticles().length() > 0) {
                        // 将topArticles直接传递数据库中的数据
                        JSONArray badArray = new JSONArray(sn.getTopArticles());
                        if (badArray.length() > 0) {
                            mData.add(sn.getTopArticles());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                }
            }
            long time = PreferenceUtil.getInstance(activity).queryCacheUserLong(
                    "SudaScienceIndexFragment_"
                            + mSiteId + "_" + mColumnId);
            // Goes to the server only if three things hold: no request has been made this round,
            // the network is available, and it is not the case that DateUtil.isInThreetyMinutes
            // accepts the saved time while the read filled a full page. For example, on first open
            // with nothing stored the result is empty, so it fetches; after saving, the next read
            // runs with hasQueryOnNet true and displays the rows.
            if (!hasQueryOnNet && NetWorkHelper.isNetworkAvailable(activity) && !(DateUtil.isInThreetyMinutes(time) && result.size() >= SettingManager.PageSize)) {
                getArticleDataFromNet();
            } else {
                // An empty page shows the tip only when the list holds nothing at all, not even
                // top pictures. On a load-more past the end, the existing items stay.
                if (result.size() == 0) {
                    if (mData.size() == 0) {
                        mEmptyLayout.setVisibility(View.VISIBLE);
                        mEmptyView.setMovieResource(R.drawable.newstip);
                        mScienceRefresh.setVisibility(View.GONE);
                    }
                } else {
                    mEmptyLayout.setVisibility(View.GONE);
                    mScienceRefresh.setVisibility(View.VISIBLE);
                    // Moves the cursor to the rowId of the last row returned. For example, rows
                    // with rowId 3, 7 and 9 set it to 9, so the next load-more reads rows after 9
                    // and sends 9 to the server.
                    rowId = result.get(result.size() - 1).getRowId();
                    mData.addAll(result);
                }
                render();
            }
            super.onPostExecute(result);
        }
    }
}
