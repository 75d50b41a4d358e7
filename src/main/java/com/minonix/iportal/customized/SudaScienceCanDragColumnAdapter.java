/*
 * Adapter behind a drag-to-reorder grid of science news columns. getView inflates a new cell for
 * each position and outlines the column whose id matches curSelectId. Its styling and delete icon
 * depend on the column's query type and on the application-wide newsColumnEdit flag. Tapping a
 * cell outside edit mode posts event 5 with that column. Tapping delete removes the column from
 * the backing list, stores it in the option table or hides it in the navigation table, then posts
 * event 2. saveColumns reads the visible navigation rows in sort order and sends them to the
 * server as JSON.
 */
package com.minonix.iportal.customized;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SeuMobileApplication;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.ScienceNavigationRss;
import com.minonix.iportal.db.news.ScienceRssOption;
import com.minonix.iportal.event.SudaScienceNewsFreshEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SkinCornerTextView;

import cz.msebera.android.httpclient.Header;

import java.sql.SQLException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 可拖动的新闻列表分类Adapter
 */
@SuppressWarnings("unused")
public class SudaScienceCanDragColumnAdapter extends BaseAdapter {
    /**
     * Holds the two child views of one cell and is stored as that cell's tag.
     */
    class ViewHolder {
        SkinCornerTextView textView;
        ImageView deleView;
    }

    /**
     * The caller's list is kept by reference, so reorder and delete change the caller's list
     * directly; it must not be null, since getCount calls size on it.
     */
    private List<ScienceNavigationRss> list = null;
    private String curSelectId;// 当前选中的新闻栏目id
    private LayoutInflater inflater = null;
    private SudyActivity mCtx;
    /**
     * Both DAOs are fetched from DBHelper each time they are used and cached in these fields.
     */
    private Dao<ScienceNavigationRss, Long> navRssDao;
    private Dao<ScienceRssOption, Long> rssDao;
    private int type;

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the id, so ids shift after a reorder or removal.
        return position;
    }

    /**
     * curId is a column id in text form, because getView compares it with
     * String.valueOf(rss.getId()).
     */
    public SudaScienceCanDragColumnAdapter(SudyActivity ctx, List<ScienceNavigationRss> list, String curId) {
        mCtx = ctx;
        this.list = list;
        curSelectId = curId;
        inflater = LayoutInflater.from(ctx);
    }

    @SuppressLint({ "InflateParams", "NewApi" })
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        final ScienceNavigationRss rss = (ScienceNavigationRss) getItem(position);
        String name = list.get(position).getName();
        convertView = inflater.inflate(R.layout.grid_suda_science_drag, null);
        holder.textView = (SkinCornerTextView) convertView.findViewById(R.id.item_title_news);
        holder.deleView = (ImageView) convertView.findViewById(R.id.remove_column);
        convertView.setTag(holder);
        // The id is compared as text with curSelectId; a null curSelectId simply leaves every
        // item unselected.
        if (String.valueOf(rss.getId()).equals(curSelectId)) {
            holder.textView.setStrokeColor(R.color.primaryColor);
            holder.textView.setStrokeWidth(UICommonUtil.dp2px(mCtx, 1));
            holder.textView.setTxtColor(R.color.primaryColor);
        } else {
            holder.textView.setStrokeColor(R.color.news_gray);
            holder.textView.setStrokeWidth(UICommonUtil.dp2px(mCtx, 1));
            holder.textView.setTxtColor(R.color.new_edit_text);
        }
        // Query types 0 and 1 mark columns that cannot be deleted; only other types get the icon
        // here.
        if (rss.getQueryType() != 1 && rss.getQueryType() != 0) {
            holder.deleView.setVisibility(View.VISIBLE);
            holder.deleView.setImageResource(R.drawable.delete_red);
        } else {
            holder.deleView.setVisibility(View.GONE);
        }
        // The type is checked again because edit mode shows the icon on every column, including
        // types 0 and 1, which only get a toast.
        holder.deleView.setOnClickListener((v) -> {
            if (rss.getQueryType() != 1 && rss.getQueryType() != 0) {
                // When Urls.NewsType is 1 the column is moved back into the option table and the
                // shared navigationRssData list; otherwise it is only hidden in the navigation
                // table. Either way event 2 is posted (event 1 would append a column).
                if (Urls.NewsType == 1) {
                    list.remove(rss);
                    SudaScienceAllColumnAdapter.navigationRssData.remove(rss);
                    AddRss(rss);
                    notifyDataSetChanged();
                    SudaScienceNewsFreshEvent sudaScienceNewsFreshEvent = new SudaScienceNewsFreshEvent(2);
                    EventBus.getDefault().post(sudaScienceNewsFreshEvent);
                } else {
                    list.remove(rss);
                    deleteNviaRss(rss);
                    notifyDataSetChanged();
                    SudaScienceNewsFreshEvent sudaScienceNewsFreshEvent = new SudaScienceNewsFreshEvent(2);
                    EventBus.getDefault().post(sudaScienceNewsFreshEvent);
                }
            } else {
                ToastUtil.show("该栏目不可删除");
            }
        });
        // Outside edit mode a tap posts event 5 carrying the tapped column; in edit mode the
        // freshly inflated text view gets no click listener.
        if (!SeuMobileApplication.newsColumnEdit) {
            holder.textView.setOnClickListener((v) -> {
                SudaScienceNewsFreshEvent sudaScienceNewsFreshEvent = new SudaScienceNewsFreshEvent(5, rss);
                EventBus.getDefault().post(sudaScienceNewsFreshEvent);
            });
        }
        // Edit mode replaces the selection styling above with a gray outline. Deletable columns
        // keep new_edit_text, while types 0 and 1 switch to new_text.
        if (SeuMobileApplication.newsColumnEdit) {
            holder.textView.setStrokeColor(R.color.news_gray);
            holder.textView.setStrokeWidth(UICommonUtil.dp2px(mCtx, 1));
            holder.textView.setTxtColor(R.color.new_edit_text);
            if (rss.getQueryType() != 1 && rss.getQueryType() != 0) {
                holder.textView.setTxtColor(R.color.new_edit_text);
            } else {
                holder.textView.setTxtColor(R.color.new_text);
            }
            holder.deleView.setVisibility(View.VISIBLE);
            if (rss.getQueryType() == 1 || rss.getQueryType() == 0) {
                holder.textView.setTxtColor(R.color.new_text);
            }
        } else {
            // This overrides the visibility set earlier, so outside edit mode the delete icon is
            // hidden for every column.
            holder.deleView.setVisibility(View.GONE);
        }
        // A name longer than five characters, for example one with six, drops to 10sp text;
        // shorter names keep the layout's size.
        if (name != null && name.length() > 5) {
            holder.textView.setTextSize(10);
        }
        holder.textView.setText(name);
        return convertView;
    }

    /**
     * 设置是否可编辑
     * 
     * @param editable
     */
    public void notifyEditable(boolean editable) {
        // The flag is static on the application, so every reader of it sees the change;
        // notifyDataSetChanged makes getView redraw in the new mode.
        SeuMobileApplication.newsColumnEdit = editable;
        notifyDataSetChanged();
    }

    /**
     * 绘制新位置
     * 
     * @param oldPosition
     * @param newPosition
     */
    public void reorder(int oldPosition, int newPosition) {
        // The item is removed first, so newPosition indexes the shortened list: moving 0 to 2 in
        // [A,B,C,D] gives [B,C,A,D]. A position out of range throws IndexOutOfBoundsException.
        if (oldPosition != newPosition) {
            ScienceNavigationRss rss = list.remove(oldPosition);
            list.add(newPosition, rss);
            notifyDataSetChanged();
        }
    }

    // 删除
    public void deleteNviaRss(ScienceNavigationRss rss) {
        try {
            navRssDao = DBHelper.getInstance(SeuMobileUtil.getContext()).getScienceNavRssDao();
            // The row is kept but marked isShowNav 0, which the saveColumns query filters out;
            // createOrUpdate inserts the row if none has its id.
            rss.setIsShowNav(0);
            navRssDao.createOrUpdate(rss);
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }

    public void AddRss(ScienceNavigationRss rss) {
        try {
            ScienceRssOption rssoption = new ScienceRssOption();
            // The column id becomes the option's primary key, so adding the same column again
            // overwrites its row instead of adding a second one.
            rssoption.setId(rss.getColumnId());
            rssoption.setColumnType(rss.getQueryType());
            rssoption.setColumnName(rss.getName());
            rssoption.setColumnId(rss.getColumnId());
            rssoption.setSiteId(rss.getSiteId());
            rssoption.setUserId(SeuMobileUtil.getCurrentUserId());
            rssDao = DBHelper.getInstance(SeuMobileUtil.getContext()).getScienceRssOptionDao();
            rssDao.createOrUpdate(rssoption);
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }

    /**
     * 新闻栏目保存
     * 
     * @throws JSONException
     * @throws SQLException
     */
    private void saveColumns() throws SQLException, JSONException {
        // The save URL is assigned only when a user is logged in.
        String url = "";
        if (SeuMobileUtil.getCurrentUser() != null) {
            url = Urls.SaveUserSubUrl;
        }
        navRssDao = DBHelper.getInstance(SeuMobileUtil.getContext()).getScienceNavRssDao();
        QueryBuilder<ScienceNavigationRss, Long> qb = navRssDao.queryBuilder();
        // Ascending sort makes the server receive the columns in the order the user arranged them.
        qb.orderBy("sort", true);
        Where<ScienceNavigationRss, Long> wh = qb.where();
        // Skips the row with id 0, hidden rows and other users' rows; the user id is compared in
        // string form.
        List<ScienceNavigationRss> navigationRssData = wh.ne("id", 0).and().eq("isShowNav", 1).and()
                .eq("userId", "" + SeuMobileUtil.getCurrentUserId()).query();
        JSONArray j = new JSONArray();
        for (ScienceNavigationRss newsColumn : navigationRssData) {
            JSONObject jo = new JSONObject();
            jo.put("siteId", newsColumn.getSiteId());
            jo.put("columnId", newsColumn.getColumnId());
            jo.put("name", newsColumn.getName());
            jo.put("id", newsColumn.getId());
            j.put(jo);
        }
        RequestParams params = new RequestParams();
        // The whole array travels as one string parameter, subscription, on a GET request.
        params.add("subscription", j.toString());
        SeuHttpClient.getClient().get(url, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The timestamp is saved whatever the result says; its key is the constant
                // followed by "true" or "false" depending on login state.
                PreferenceUtil.getInstance(mCtx).saveCacheUser(
                        SeuMobileUtil.Rss_Main_Science_Column_Time + (SeuMobileUtil.getCurrentUser() != null),
                        System.currentTimeMillis());
                if (response != null) {
                    try {
                        // A result of "1" posts refresh event 2, and anything else logs the
                        // server's reason. getString throws JSONException when a key is missing,
                        // which the catch below logs.
                        if (response.getString("result").equals("1")) {
                            SudaScienceNewsFreshEvent sudaScienceNewsFreshEvent = new SudaScienceNewsFreshEvent(2);
                            EventBus.getDefault().post(sudaScienceNewsFreshEvent);
                        } else {
                            SeuLogUtil.error("TAG", response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }
                // The superclass handler runs only after this handling completes.
                super.onSuccess(statusCode, headers, response);
            }
        });
    }
}
