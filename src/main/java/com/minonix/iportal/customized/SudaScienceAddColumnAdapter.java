/*
 * Shows the science columns the user can still add as a grid of items, each with an add icon that
 * is visible only while the static edit flag in SeuMobileApplication is on. Tapping an icon
 * removes the option from the shown list and from its table, unless the subscribed list in
 * SudaScienceAllColumnAdapter is already full. It then builds a ScienceNavigationRss whose sort is
 * one past the user's current maximum, and posts that entry in a refresh event of type 1. The
 * private saveColumns routine turns the user's visible subscriptions into JSON and sends them to
 * the server.
 */
package com.minonix.iportal.customized;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SeuMobileApplication;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.ScienceNavigationRss;
import com.minonix.iportal.db.news.ScienceRssOption;
import com.minonix.iportal.event.SudaScienceNewsFreshEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.news.adapter.AllColumnAdapter;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;

import cz.msebera.android.httpclient.Header;

import java.sql.SQLException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SudaScienceAddColumnAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private SudyActivity mCtx;
    private List<ScienceRssOption> list;
    private int type;
    /**
     * Both DAOs are fetched again from DBHelper each time a method needs them, so these fields
     * only hold the most recent one.
     */
    private Dao<ScienceRssOption, Long> rssDao;
    private Dao<ScienceNavigationRss,Long >navRssDao;

    public SudaScienceAddColumnAdapter(SudyActivity mCtx, List<ScienceRssOption> list) {
        this.mCtx = mCtx;
        this.list = list;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View rootView = LayoutInflater.from(mCtx).inflate(R.layout.science_rece_item_add, parent, false);
        return new ColumnsHolder(rootView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Edit mode is a static, application-wide flag, so every item follows the mode set from
        // the subscribed-column section. Items only pick up a change when notifyDataSetChanged
        // rebinds them.
        if ( SeuMobileApplication.newsColumnEdit) {
            ((ColumnsHolder) holder).addView.setVisibility(View.VISIBLE);
        } else {
            ((ColumnsHolder) holder).addView.setVisibility(View.GONE);
        }

        // The click listener captures this option object, not the position, so
        // list.remove(rssOption) removes the right item even if positions have shifted since
        // binding.
        ScienceRssOption rssOption = list.get(position);
        String columnName = list.get(position).getColumnName();
        ((ColumnsHolder) holder).addView.setOnClickListener(v -> {
            // The limit is read from the editor's static subscribed list. The click is refused
            // once that list already holds more than 15 entries, so the 16th is the last accepted.
            if (SudaScienceAllColumnAdapter.navigationRssData.size() > 15) {
                ToastUtil.show("订阅栏目超过最大数量");
                return;
            }
            // The option leaves the displayed list first so the grid updates at once, and then it
            // is deleted from its table. The new navigation entry is not saved here: addNviaRss
            // only builds it, and it goes out only through the event.
            list.remove(rssOption);
            notifyDataSetChanged();
            deleteRss(rssOption);
            ScienceNavigationRss navRss = addNviaRss(rssOption);
            // If addNviaRss failed, navRss is null, and the event is still posted with that null.
            SudaScienceNewsFreshEvent   event = new SudaScienceNewsFreshEvent(1,navRss);
            EventBus.getDefault().post(event);
        });
        if (columnName != null) {
            // A name longer than five characters after trimming, such as a six-character name,
            // gets the smaller text size 10. The null check keeps trim from failing, and a null
            // name is shown as empty text.
            if (columnName.trim().length() > 5) {
                Log.e("jyang", "汉字长度：" + columnName.length()+":"+columnName);
                ((ColumnsHolder) holder).textView.setTextSize(10);
            }

        }
        ((ColumnsHolder) holder).textView.setText(columnName == null ? "" : columnName.trim());
    }


    /**
     * Removes the option's row from the science RSS option table. A SQLException is only logged,
     * so the click handler carries on as if the delete had worked.
     */
    public void deleteRss(ScienceRssOption newsRssOption){
        try{
            rssDao = DBHelper.getInstance(SeuMobileUtil.getContext()).getScienceRssOptionDao();
            rssDao.delete(newsRssOption);

        }catch (SQLException e){
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Holds the title text and the add icon; the icon is the view with id remove_column in the
     * item layout.
     */
    class ColumnsHolder extends RecyclerView.ViewHolder {

        TextView textView;
        ImageView addView;

        public ColumnsHolder(@NonNull View itemView) {
            super(itemView);

            textView = itemView.findViewById(R.id.item_title_news);
            addView = itemView.findViewById(R.id.remove_column);
        }
    }


    /**
     * 在列表点击栏目向上移动到订阅栏目中
     * @param subScript
     */
    public ScienceNavigationRss addNviaRss(ScienceRssOption subScript){
        // Returns null if fetching the DAO throws SQLException. The query builder ordered by sort
        // is created but never run.
        ScienceNavigationRss navigationRss = null;
        try {
            navRssDao = DBHelper.getInstance(SeuMobileUtil.getContext()).getScienceNavRssDao();
            QueryBuilder<ScienceNavigationRss, Long> resultsQueryBuilder = navRssDao.queryBuilder();
            resultsQueryBuilder = resultsQueryBuilder.orderBy("sort", true);
            navigationRss = new ScienceNavigationRss();
            String id = subScript.getId();

            // Id 中 "_" 之前的部分作为导航栏目的 Id
            String tempId = id.substring(0,id.indexOf("_"));
            // For example, an option id of "12_7" gives tempId "12" and id 12. An id with no
            // underscore makes substring throw, and a non-numeric prefix makes parseLong throw;
            // neither exception is caught here.
            long  tempIda = Long.parseLong(tempId);
            navigationRss.setId(tempIda);
            navigationRss.setName(subScript.getColumnName());
            navigationRss.setQueryType(2);
            navigationRss.setColumnId(subScript.getColumnId());
            navigationRss.setSiteId(subScript.getSiteId());
            navigationRss.setUserId(SeuMobileUtil.getCurrentUserId());
            // isShowNav 1 is the value saveColumns filters on, so once the entry is stored it
            // counts as a visible subscription.
            navigationRss.setIsShowNav(1);
            // Places the entry after all of the current user's existing ones: if the largest sort
            // is 7, the new entry gets 8.
            navigationRss.setSort((int) (queryMaxSort() + 1));
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
            return null;
        }
        return navigationRss;
    }

    /**
     * 查询t_m_science_navigationrss表中当前用户sort字段的最大值
     */
    public int queryMaxSort() {
        long count = 0;
        try {
            navRssDao = DBHelper.getInstance(SeuMobileUtil.getContext()).getScienceNavRssDao();
            // max(sort) only covers the current user's rows, with the user id passed as a string
            // parameter. The long result is narrowed to int on return.
            count = navRssDao.queryRawValue("select max(sort) from t_m_science_navigationrss where userId=?", SeuMobileUtil.getCurrentUserId() + "");
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
            // On a query error 0 is returned, so the new entry then gets sort 1.
            return 0;
        }
        return (int) count;
    }

    private void saveColumns() throws SQLException, JSONException {
        String url = "";
        if (SeuMobileUtil.getCurrentUser() != null) {
            url = Urls.SaveUserSubUrl;
        }

        navRssDao=DBHelper.getInstance(SeuMobileUtil.getContext()).getScienceNavRssDao();
        QueryBuilder<ScienceNavigationRss, Long> resultsQueryBuilder = navRssDao.queryBuilder();
        resultsQueryBuilder = resultsQueryBuilder.orderBy("sort", true);
        // Selects the current user's visible entries (isShowNav 1) except id 0, in ascending sort
        // order. The uploaded array therefore keeps the display order.
        List<ScienceNavigationRss> list = resultsQueryBuilder.where().ne("id", 0).and().eq("isShowNav", 1).and().eq("userId", SeuMobileUtil.getCurrentUserId() + "").query();

        JSONArray array = new JSONArray();
        for (ScienceNavigationRss rss : list) {
            JSONObject object = new JSONObject();
            object.put("siteId", rss.getSiteId());
            object.put("columnId", rss.getColumnId());
            object.put("name", rss.getName());
            object.put("id", rss.getId());
            array.put(object);
        }
        RequestParams requestParams = new RequestParams();
        // The whole subscription list goes as one JSON array string in the subscription parameter.
        // Each element carries siteId, columnId, name and id.
        requestParams.add("subscription", array.toString());

        SeuHttpClient.getClient().get(url, requestParams, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // 保存栏目，刷新时间,加个标志
                PreferenceUtil.getInstance(mCtx).saveCacheUser(SeuMobileUtil.Rss_Main_Science_Column_Time + (SeuMobileUtil.getCurrentUser() != null), System.currentTimeMillis());
                // The timestamp is stored before the result is checked. Its key ends in "true" or
                // "false", depending on whether a user is logged in. A result of "1" triggers a
                // rebind, and any other value logs the reason field. A missing key throws
                // JSONException, which is only logged.
                if (response != null) {
                    try {
                        if (response.getString("result").equals("1")) {
                            notifyDataSetChanged();
                        } else {
                            SeuLogUtil.error("TAG", response.getString("reason"));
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

}
