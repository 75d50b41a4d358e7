/*
 * Shows the user's saved articles in a pull-to-refresh list, with an edit mode that reveals
 * per-item delete buttons, and opens the article detail screen when a row is tapped. Resume,
 * pull-to-refresh and load-more each ask the presenter to fetch. The presenter answers through
 * fetchedData or deletedData, which refill the favorites list the adapter reads and then redraw.
 * The isShow flag holds edit mode and is reapplied after every reload, so the title button text
 * matches it.
 */
package com.minonix.iportal.news;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.news.MyFavorite;
import com.minonix.iportal.news.adapter.FavoriteNewsAdapter;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the list's refresh and load-more listener and as the presenter's view callback target.
 */
public class MyFavoriteActivity extends SudyActivity<FavoriteViewInterface, FavoritePresenters>
        implements XListView.IXListViewListener, FavoriteViewInterface {

    private ProgressDialog progressDialog;

    private GifMovieView emptyView;

    private XListView listView;

    private FavoriteNewsAdapter mAdapter;
    private SmartRefreshLayout mRefreshLayout;

    /**
     * The adapter keeps this list by reference, so updates use clear and addAll in place;
     * reassigning the field would leave the adapter showing the old list.
     */
    List<MyFavorite> favorites = new ArrayList<>();

    private boolean isShow = false;

    /**
     * Set by showLoading, and cleared by hideLoading and at the end of render.
     */
    private boolean isRefreshing = false;

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_myfavorite);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleBack(true, R.drawable.nav_back_black);
        setTitleName("文章收藏");
        setTitleRightText("编辑");
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.title_rightTv) {
            // The title button toggles edit mode and is relabelled with the action that leaves it:
            // "完成" while editing, "编辑" otherwise.
            isShow = !isShow;
            if (isShow) {
                setTitleRightText("完成");
            } else {
                setTitleRightText("编辑");
            }
            mAdapter.setShow(isShow);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The presenter is created before base-class setup. The adapter is built afterwards
        // because it looks up the list view.
        initPresenter();
        super.onCreate(savedInstanceState);
        initData();
        initAdapter();
    }

    protected void initAdapter() {
        mAdapter = new FavoriteNewsAdapter(this, favorites);
        // Deletion goes through a confirmation dialog and asks the presenter to delete by favorite
        // id. The refreshed list comes back through deletedData.
        mAdapter.setOnDeleteItemClickListener(position -> {
            AlertDialogUtil.confirm(activity, new DialogCallBack() {
                @Override
                public void doWork() {
                    // The adapter reports its own position (the list header is not counted).
                    mPresenter.deleteFavorite(favorites.get(position).getId());
                }
            }, "确认删除？");
        });
        listView = (XListView) findViewById(R.id.listView_myfavorite);
        listView.setAdapter(mAdapter);
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // XListView counts its pull-to-refresh header as row 0, so list position 1 maps to
            // favorites index 0; the bound check skips the header row and the footer row past the last item.
            int i = position - 1;
            if (i >= 0 && i < favorites.size()) {
                MyFavorite rd = favorites.get(i);
                Intent detailIntent = new Intent(MyFavoriteActivity.this, ArticleDetailActivity.class);
                detailIntent.putExtra("articleId", rd.getArticleId());
                detailIntent.putExtra("siteId", rd.getSiteId());
                detailIntent.putExtra("articleUrl", rd.getArticleUrl());
                detailIntent.putExtra("articleTitle", rd.getArticleTitle());
                detailIntent.putExtra("commentNeedConfirm", -1);
                detailIntent.putExtra("commentState", -1);
                startActivity(detailIntent);
            }
        });
        // The empty view starts as a loading animation. It is switched to the no-data image only
        // when a fetch or delete leaves nothing.
        emptyView = SeuUtil.setListEmptyView(getApplicationContext(), listView, R.drawable.loading);
    }

    public void initPresenter(){
        mPresenter = new FavoritePresenters();
    }

    /**
     * 清空收藏列表
     */
    private void initData() {
        favorites.clear();
    }

    private void render(){
        mAdapter.setShow(isShow);
        mAdapter.notifyDataSetChanged();
        // A count below one page means there is nothing more to load. For example, if PageSize
        // were 10, 7 items would turn load-more off.
        if(mAdapter.getCount() < SettingManager.PageSize) {
            listView.setPullLoadEnable(false);
        }
        // An empty list hides the edit button entirely.
        if (mAdapter.getCount() == 0) {
            setTitleRightText("");
        } else if (isShow) {
            setTitleRightText("完成");
        } else {
            setTitleRightText("编辑");
        }
        // Both spinners are stopped, so whichever gesture started the fetch is closed.
        listView.stopLoadMore();
        listView.stopRefresh();
        isRefreshing = false;
    }

    @Override
    public void showLoading() {
        isRefreshing = true;
    }

    @Override
    public void hideLoading() {
        isRefreshing = false;
    }

    @Override
    public void fetchedData(List<MyFavorite> myFavorites, boolean isRefresh) {
        // Nothing here switches the empty view back to the loading animation once it shows no
        // data.
        if (myFavorites.size() == 0){
            emptyView.setMovieResource(R.drawable.no_data);
        }
        // The list is replaced wholesale with what the presenter sent, not appended to.
        favorites.clear();
        favorites.addAll(myFavorites);
        // Load-more follows isRefresh here, but render may still turn it off when fewer than a
        // page of items arrived.
        listView.setPullLoadEnable(isRefresh);
        render();
    }

    @Override
    public void deletedData(List<MyFavorite> myFavorites) {
        // Unlike fetchedData, this skips render, so the refresh spinners and the load-more setting
        // are left unchanged.
        toast("删除收藏成功");
        favorites.clear();
        favorites.addAll(myFavorites);
        mAdapter.notifyDataSetChanged();
        if (mAdapter.getCount() == 0) {
            emptyView.setMovieResource(R.drawable.no_data);
            setTitleRightText("");
        } else if(isShow){
            setTitleRightText("完成");
        } else {
            setTitleRightText("编辑");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetch failures are only logged. The list keeps its previous contents.
        try {
            mPresenter.fetchFavorites(true,false);
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }

    /**
     * 重写xlistview刷新
     */
    @Override
    public void onRefresh() {
        try {
            mPresenter.fetchFavorites(true,false);
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }

    /**
     * 重写xlistview加载更多
     */
    @Override
    public void onLoadMore() {
        try {
            // Passes false as the first argument, where resume and refresh pass true, to mark a
            // load-more request.
            mPresenter.fetchFavorites(false,false);
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }
}
