/*
 * Runs the points centre: it shows the user's point balance and a paged list of wares that can be
 * exchanged for points. Three POST requests drive the screen: one loads the balance, one loads a
 * page of wares, and one exchanges a single ware. A successful exchange reloads only the balance.
 * The page counter and the ware list are shared state: load-more advances the page and appends to
 * the list, while refresh resets the page to 1 and clears the list. The list object is handed to
 * the adapter, which reads it directly.
 */
package com.minonix.iportal.customized;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.IntegralToast;
import com.minonix.iportal.view.RecyclerViewDivider;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IntegralActivity extends SudyActivity implements OnLoadMoreListener, OnRefreshListener,
        IntegralAdapter.OnExchangeWareListener {

    /**
     * Balance text shown whenever the request fails, returns an error code or lacks a score.
     */
    private final String DEFAULT_INTEGRAL = "0";

    /**
     * 顶部用户积分
     */
    private TextView mIntegralTv;
    /**
     * 积分商品列表数据
     */
    private SmartRefreshLayout mWaresRefreshLayout;
    /**
     * 如果接口请求失败，展示无数据布局
     */
    private ImageView mEmptyIv;
    /**
     * 积分商品列表
     */
    private RecyclerView mIntegralRv;
    /**
     * Prefix joined to each ware's img value from the response to build its image address.
     */
    private String mDomain = "http://points.example";
    /**
     * 当前分页页码
     */
    private int mCurrentWaresPage = 1;
    /**
     * 一页显示的行数
     */
    private int mWaresRowCount = 20;
    /**
     * Passed to the adapter at creation, so parsed wares appended here are what the list renders.
     */
    private List<IntegralWareInfo> mIntegralWareInfos = new ArrayList<>();
    /**
     * 商品列表适配器
     */
    private IntegralAdapter adapter;

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_integral);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        // A white back icon and white title are used because the toolbar is made transparent.
        setTitleBack(true, R.drawable.nav_back_white);
        setTitleName("东豆中心");
        setTitleNameColor(ContextCompat.getColor(this, R.color.white));
        setToolBarColor(R.color.transparent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both text views route their taps to the onClick override below.
        findViewById(R.id.points_details_tv).setOnClickListener(this);
        findViewById(R.id.obtain_points_tv).setOnClickListener(this);
        mIntegralTv = (TextView) findViewById(R.id.integral_tv);
        mEmptyIv = (ImageView) findViewById(R.id.no_data_iv);
        mWaresRefreshLayout = (SmartRefreshLayout) findViewById(R.id.refresh_wares);
        mWaresRefreshLayout.setEnableRefresh(true);
        mWaresRefreshLayout.setEnableLoadMore(true);
        mWaresRefreshLayout.setOnLoadMoreListener(this);
        mWaresRefreshLayout.setOnRefreshListener(this);

        mIntegralRv = (RecyclerView) findViewById(R.id.rv);
        mIntegralRv.setLayoutManager(new LinearLayoutManager(this));

        // A transparent divider 10dp wide serves only as spacing between ware cards.
        mIntegralRv.addItemDecoration(new RecyclerViewDivider()
                .setDividerColor(Color.TRANSPARENT)
                .setDividerWith(UICommonUtil.dp2px(activity, 10)));

        adapter = new IntegralAdapter(this, mIntegralWareInfos);
        mIntegralRv.setAdapter(adapter);
        adapter.setOnExchangeWareListener(this);


        // The balance and ware requests run independently and update separate views, so their
        // responses may arrive in either order.
        queryUserIntegral();

        queryAllWares();
    }

    /**
     * 兑换积分商品
     */
    private void exchangeWare(IntegralWareInfo ware) {
        RequestParams params = new RequestParams();
        // The current user's login name identifies whose points are spent;
        // params.setNeedLogin(true) marks the request as requiring a login session.
        params.put("loginName", SeuMobileUtil.getCurrentUser().getLoginName());
        params.put("_p", "YXM9MiZwPTEmbT1OJg__");
        params.put("act", 1);
        // Only the ware's id is sent; its score is used just for the local toast.
        params.put("pointGoodsId", ware.getId());
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.ExchangeWareUrl, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Log.e("IntegralActivity", "onFailure: 兑换积分商品请求失败");
                toast("商品兑换失败");

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (response != null) {
                    Log.e("IntegralActivity", "onSuccess: 兑换积分商品接口数据：" + response.toString());
                    try {
                        String resultCode = response.getString("resultCode");
                        // This service signals success with resultCode "0", unlike the browse
                        // history service, which uses result "1".
                        if (resultCode.equals("0")) {
                            JSONObject object = response.getJSONObject("result");
                            String data = object.getString("data");
                            // The toast shows the points deducted as a negative number; a ware
                            // with score 50 gives "-50", along with the message from result.data.
                            IntegralToast.showToast(IntegralActivity.this, "-" + ware.getScore(), data);
                            // Only the balance is reloaded after an exchange; the ware list is
                            // left as it is.
                            queryUserIntegral();
                        } else {
                            String errorMsg = response.getString("errorMsg");
                            // A non-zero code shows the server's errorMsg; if that key is missing,
                            // getString throws and the catch below handles it.
                            toast(errorMsg);
                        }
                    } catch (JSONException e) {
                        // A body that cannot be parsed is only printed, with no toast to the user.
                        e.printStackTrace();

                    }
                } else {
                    toast("商品兑换失败");
                }
            }
        });
    }


    /**
     * 是否显示商品列表数据
     *
     * @param isShowEmpty true 显示空布局，false 显示商品列表数据
     */
    private void isShowWaresOrEmptyLayout(boolean isShowEmpty) {
        if (isShowEmpty) {
            mIntegralRv.setVisibility(View.GONE);
            mEmptyIv.setVisibility(View.VISIBLE);
        } else {
            mIntegralRv.setVisibility(View.VISIBLE);
            mEmptyIv.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 查询积分商品
     */
    private void queryAllWares() {
        RequestParams params = new RequestParams();
        params.put("_p", "YXM9MiZwPTEmbT1OJg__");
        params.put("act", 1);
        // Page-number paging: the third page with rowCount 20 asks for wares 41 to 60.
        params.put("page", mCurrentWaresPage);
        params.put("rowCount", mWaresRowCount);
        params.setNeedLogin(true);

        SeuHttpClient.getClient().post(Urls.QueryAllWaresInfoUrl, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Log.e("IntegralActivity", "onFailure: 请求商品失败");
                // A failed page request shows the empty image even when earlier pages are already
                // loaded.
                isShowWaresOrEmptyLayout(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (response != null) {
                    Log.e("IntegralActivity", "onSuccess: 请求商品数据：" + response.toString());
                    try {
                        String resultCode = response.getString("resultCode");
                        if (resultCode.equals("0")) {
                            JSONObject result = response.getJSONObject("result");
                            JSONArray array = result.getJSONArray("data");
                            for (int i = 0; i < array.length(); i++) {
                                IntegralWareInfo ware = new IntegralWareInfo();
                                JSONObject object = array.getJSONObject(i);
                                // Each field is set only when its key is present; a missing key
                                // leaves that setter uncalled.
                                if (object.has("enable")) {
                                    ware.setEnable(object.getInt("enable"));
                                }
                                if (object.has("id")) {
                                    ware.setId(object.getInt("id"));
                                }
                                if (object.has("img")) {
                                    // The relative image path is joined to mDomain, so an img of
                                    // "/a.png" becomes mDomain followed by "/a.png".
                                    ware.setImg(mDomain + object.getString("img"));
                                }
                                if (object.has("name")) {
                                    ware.setName(object.getString("name"));
                                }
                                if (object.has("score")) {
                                    ware.setScore(object.getInt("score"));
                                }
                                if (object.has("sort")) {
                                    ware.setSort(object.getInt("sort"));
                                }
                                if (object.has("typeId")) {
                                    ware.setTypeId(object.getInt("typeId"));
                                }
                                // Wares accumulate across pages until onRefresh clears the list.
                                mIntegralWareInfos.add(ware);
                            }
                            // The empty image appears only when no wares have been collected on
                            // any page, not when a single page comes back empty.
                            isShowWaresOrEmptyLayout(mIntegralWareInfos.isEmpty());
                        } else {
                            isShowWaresOrEmptyLayout(true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        isShowWaresOrEmptyLayout(true);
                    }
                } else {
                    isShowWaresOrEmptyLayout(true);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Both indicators are stopped because this request serves both load-more and
                // refresh.
                mWaresRefreshLayout.finishLoadMore();
                mWaresRefreshLayout.finishRefresh();
            }
        });
    }

    /**
     * 如果用户积分没有，默认为DEFAULT_INTEGRAL
     */
    private void queryUserIntegral() {
        RequestParams params = new RequestParams();
        params.put("loginName", SeuMobileUtil.getCurrentUser().getLoginName());
        params.put("_p", "YXM9MiZwPTEmbT1OJg__");
        params.put("act", 1);
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.QueryUserIntegralUrl, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Log.e("IntegralActivity", "onFailure: 用户积分请求失败");
                mIntegralTv.setText(DEFAULT_INTEGRAL);

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (response != null) {
                    Log.e("IntegralActivity", "onSuccess: 用户积分请求数据：" + response.toString());
                    try {
                        String resultCode = response.getString("resultCode");
                        if (resultCode.equals("0")) {
                            JSONObject result = response.getJSONObject("result");
                            JSONObject data = result.getJSONObject("data");
                            // The score is read as a string, so whatever the server sends is
                            // displayed without reformatting.
                            String score = data.has("score") ? data.getString("score") : DEFAULT_INTEGRAL;
                            mIntegralTv.setText(score);
                        } else {
                            // The balance is reset before errorMsg is read, so the text shows "0"
                            // even if reading errorMsg throws.
                            mIntegralTv.setText(DEFAULT_INTEGRAL);
                            String errorMsg = response.getString("errorMsg");
                            toast(errorMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mIntegralTv.setText(DEFAULT_INTEGRAL);
                    }
                } else {
                    mIntegralTv.setText(DEFAULT_INTEGRAL);
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Only the two header links are handled here; other ids fall through to the base class
        // call above.
        switch (v.getId()) {
            case R.id.points_details_tv://          查看积分详情
                startActivity(new Intent(this, IntegralDetailActivity.class));
                break;
            case R.id.obtain_points_tv://           如何获取积分
                startActivity(new Intent(this, IntegralObtainActivity.class));
                break;
        }
    }


    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
        // The page advances before the request, so the request asks for the next page and its
        // wares are appended.
        mCurrentWaresPage++;
        queryAllWares();
    }

    @Override
    public void onRefresh(@NonNull RefreshLayout refreshLayout) {
        // Resetting to page 1 and clearing first makes the response replace the list rather than
        // append to it.
        mCurrentWaresPage = 1;
        mIntegralWareInfos.clear();
        queryAllWares();
    }

    @Override
    public void onExchangeWare(IntegralWareInfo ware) {
        exchangeWare(ware);
    }
}
