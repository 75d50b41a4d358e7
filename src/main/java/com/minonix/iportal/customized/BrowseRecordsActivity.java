/*
 * Shows the signed-in user's browsing history as a paged list that loads more as it grows. Each
 * request sends the number of records already held as the start offset and asks for one page of
 * mRows. The activity and the adapter share one list, so parsed records are appended to it and
 * then the adapter is notified. Pull-to-refresh clears that list before querying, which restarts
 * the offset at zero. Tapping a row opens the article detail screen with the ids stored on the
 * record.
 */
package com.minonix.iportal.customized;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.RequestParams;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.db.news.BrowseRecordBean;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.news.ArticleDetailActivity;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.yanzhenjie.recyclerview.widget.DefaultItemDecoration;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own refresh, load-more and row-click listener, so every gesture ends up in
 * queryBrowsingHistory or onItemClickListener.
 */
public class BrowseRecordsActivity extends SudyActivity implements OnRefreshListener, OnLoadMoreListener, BrowseRecordsAdapter.OnItemClickListener {

    private SmartRefreshLayout mBrowsRefresh;
    private RecyclerView mBrowsRv;
    private GifMovieView mBrowsEmptyGv;

    private BrowseRecordsAdapter adapter;
    /**
     * Page size sent as rowCount with every history request.
     */
    private int mRows = 20;
    /**
     * The adapter receives this same list object, so records added here appear once
     * notifyDataSetChanged runs; its size also serves as the next start offset.
     */
    private List<BrowseRecordBean> beans = new ArrayList<>();


    /**
     * Sets the layout that holds the refresh layout, the list and the GIF view that onCreate looks
     * up by id.
     */
    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_browse_records);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleBack(true, R.drawable.nav_back_black);
        setTitleName("浏览历史");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBrowsRefresh = (SmartRefreshLayout) findViewById(R.id.brows_refresh);
        mBrowsRv = (RecyclerView) findViewById(R.id.brows_rv);
        mBrowsEmptyGv = (GifMovieView) findViewById(R.id.brows_empty_gv);

        mBrowsRefresh.setOnRefreshListener(this);
        mBrowsRefresh.setOnLoadMoreListener(this);

        // Hides the list behind the loading animation until the first response decides between the
        // list and the no-data image.
        showLoadingOrEmptyView(true, true);

        mBrowsRv.setLayoutManager(new LinearLayoutManager(this));
        mBrowsRv.addItemDecoration(new DefaultItemDecoration(ContextCompat.getColor(this, R.color.spec_background_color)));
        adapter = new BrowseRecordsAdapter(this, beans);
        mBrowsRv.setAdapter(adapter);
        adapter.setmOnItemClickListener(this);

        // At this point beans is still empty, so the first request asks for records from offset 0.
        queryBrowsingHistory();

    }

    @Override
    public void onItemClickListener(BrowseRecordBean bean) {
        Intent webIntent = new Intent(this, ArticleDetailActivity.class);
        // Both ids are parsed as longs, so they must be numeric strings; articleId may be the
        // combined local id built in the success handler.
        webIntent.putExtra("articleId", Long.parseLong(bean.getArticleId()));
        webIntent.putExtra("siteId", Long.parseLong(bean.getSiteId()));
        webIntent.putExtra("articleUrl", bean.getArticleUrl());
        webIntent.putExtra("articleTitle", bean.getTitle());
        startActivity(webIntent);
    }

    /**
     * 查询浏览历史
     */
    private void queryBrowsingHistory() {
        RequestParams params = new RequestParams();
        // Offset paging: after two full pages beans holds 40 records, so the next request sends
        // beginIndex 40 and rowCount 20.
        params.put("beginIndex", beans.size());
        params.put("rowCount", mRows);
        SeuHttpClient.getClient().post(Urls.QueryBrowsingHistory, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // A failed request switches to the no-data image even when earlier pages are
                // already on screen.
                showLoadingOrEmptyView(false, true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (response != null) {
                    try {
                        String result = response.getString("result");
                        // Only a result of "1" is treated as success; any other value takes the
                        // empty-view branch.
                        if (result.equals("1")) {
                            JSONArray array = response.getJSONArray("data");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                BrowseRecordBean bean = new BrowseRecordBean();
                                // Missing keys become empty strings, so the id checks below can
                                // rely on isEmpty instead of null checks.
                                bean.setArticleWapUrl(object.has("articleWapUrl") ? object.getString("articleWapUrl") : "");
                                bean.setLastVisitTime(object.has("lastVisitTime") ? object.getString("lastVisitTime") : "");
                                bean.setSiteId(object.has("siteId") ? object.getString("siteId") : "");
                                bean.setId(object.has("id") ? object.getString("id") : "");
                                bean.setColumnId(object.has("columnId") ? object.getString("columnId") : "");
                                bean.setTitle(object.has("title") ? object.getString("title") : "");
                                bean.setArticleUrl(object.has("articleUrl") ? object.getString("articleUrl") : "");
                                String articleId = object.has("articleId") ? object.getString("articleId") : "";
                                // When both ids are present the stored articleId is the article's
                                // local id, e.g. columnId "3" and articleId "100" give "100000003";
                                // non-numeric values throw NumberFormatException, which this catch
                                // does not handle.
                                if (!bean.getColumnId().isEmpty() && !articleId.isEmpty()) {
                                    bean.setArticleId(String.valueOf(Article.localId(Long.parseLong(articleId), Long.parseLong(bean.getColumnId()))));
                                } else if (bean.getColumnId().isEmpty()) {
                                    // With no columnId the raw articleId is stored unchanged; if
                                    // both are empty, the record ends up with an empty id.
                                    bean.setArticleId(articleId);
                                } else if (articleId.isEmpty()) {
                                    // With a columnId but no articleId, the columnId itself is
                                    // stored as the article id.
                                    bean.setArticleId(bean.getColumnId());
                                }
                                beans.add(bean);
                            }
                            // This checks the whole accumulated list, so an empty later page still
                            // shows the records loaded earlier.
                            if (beans.isEmpty()) {
                                showLoadingOrEmptyView(false, true);
                            } else {
                                showLoadingOrEmptyView(false, false);
                            }
                        } else {
                            showLoadingOrEmptyView(false, true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showLoadingOrEmptyView(false, true);
                    }
                } else {
                    showLoadingOrEmptyView(false, true);

                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Both indicators are stopped because the same request serves pull-to-refresh and
                // load-more.
                mBrowsRefresh.finishRefresh();
                mBrowsRefresh.finishLoadMore();
            }
        });
    }

    /**
     * A loading state ignores isEmpty and always shows the loading animation; otherwise isEmpty
     * chooses between the no-data image and the list, and only the list case notifies the adapter.
     */
    private void showLoadingOrEmptyView(boolean isLoading, boolean isEmpty) {
        if (isLoading) {
            mBrowsRefresh.setVisibility(View.GONE);
            mBrowsEmptyGv.setVisibility(View.VISIBLE);
            mBrowsEmptyGv.setMovieResource(R.drawable.iportal_loading);
        } else {
            if (isEmpty) {
                mBrowsRefresh.setVisibility(View.GONE);
                mBrowsEmptyGv.setVisibility(View.VISIBLE);
                mBrowsEmptyGv.setMovieResource(R.drawable.no_data);
            } else {
                mBrowsEmptyGv.setVisibility(View.GONE);
                mBrowsRefresh.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onRefresh(@NonNull RefreshLayout refreshLayout) {
        // Clearing and notifying before the query resets the offset to 0 and keeps the
        // RecyclerView from binding positions that no longer exist.
        beans.clear();
        adapter.notifyDataSetChanged();
        queryBrowsingHistory();
    }

    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
        // No offset is kept here; beans.size() supplies it.
        queryBrowsingHistory();
    }
}
