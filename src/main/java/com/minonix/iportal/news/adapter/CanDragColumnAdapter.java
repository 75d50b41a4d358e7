/*
 * Renders the columns currently on the navigation bar as a grid of outlined labels and handles
 * taps, deletion and drag reordering. Each getView reads the global
 * SeuMobileApplication.newsColumnEdit flag. Outside edit mode a tap posts a NewsFreshEvent
 * carrying the column; in edit mode delete buttons appear and the colours go neutral. Depending on
 * Urls.NewsType, a delete either turns the column into a stored RssOption and drops it from
 * AllColumnAdapter's static list, or marks its NavigationRss row hidden. reorder moves items
 * inside the shared list, and saveColumns sends the current user's stored visible columns to the
 * server as JSON.
 */
package com.minonix.iportal.news.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SeuMobileApplication;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.NavigationRss;
import com.minonix.iportal.db.news.RssOption;
import com.minonix.iportal.event.NewsFreshEvent;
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

public class CanDragColumnAdapter extends BaseAdapter {
	private Dao<NavigationRss, Long> navRssDao;
	private Dao<RssOption, Long> rssDao;
	private SudyActivity mCtx;
	private LayoutInflater inflater;
	/**
	 * Held by reference; when built by AllColumnAdapter it is the static navigationRssData, so
	 * removals and reorders here change that list.
	 */
	private List<NavigationRss> list;
	private int type;
	private String curSelectId;
	public CanDragColumnAdapter(SudyActivity ctx, List<NavigationRss> list, String curSelectId) {
		mCtx = ctx;
		this.list = list;
		this.curSelectId = curSelectId;
		inflater = LayoutInflater.from(mCtx);
	}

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
		return position;
	}
	@SuppressLint({"InflateParams", "NewApi"})
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		final NavigationRss rssOptionItem = (NavigationRss) getItem(position);
		final String title = list.get(position).getName();
		// 每次都重新创建视图，不复用 convertView
		convertView = inflater.inflate(R.layout.grid_news_drag, null);
		holder.textView = (SkinCornerTextView) convertView.findViewById(R.id.item_title_news);
		holder.deleView = (ImageView) convertView.findViewById(R.id.remove_column);
		convertView.setTag(holder);
		// The selected column gets a primary-colour outline. The id is compared as text with
		// curSelectId.
		if (String.valueOf(rssOptionItem.getId()).equals(curSelectId)){
			holder.textView.setStrokeColor(R.color.primaryColor);
			holder.textView.setStrokeWidth(UICommonUtil.dp2px(mCtx,1));
			holder.textView.setTxtColor(R.color.primaryColor);
		}else {
			holder.textView.setStrokeColor(R.color.news_gray);
			holder.textView.setStrokeWidth(UICommonUtil.dp2px(mCtx,1));
			holder.textView.setTxtColor(R.color.new_edit_text);
		}
		//根据栏目类型判断是否显示删除按钮
		if (rssOptionItem.getQueryType()==1 || rssOptionItem.getQueryType() == 0){
			//选项不能显示删除按钮
			holder.deleView.setVisibility(View.GONE);
		}else {
			holder.deleView.setVisibility(View.VISIBLE);
			// Visibility set here is overridden further down by the edit-mode check; what lasts
			// from this branch is the red delete icon for deletable types.
			holder.deleView.setImageResource(R.drawable.delete_red);
		}
		// The same type rule guards the tap, because in edit mode every cell shows the button.
		holder.deleView.setOnClickListener(v -> {
			if (rssOptionItem.getQueryType() == 1 || rssOptionItem.getQueryType() == 0){
				ToastUtil.show("该栏目不可删除");
			}else {
				// With NewsType 1 the column is stored as an RssOption row and also leaves the
				// static list; otherwise its NavigationRss row is kept but flagged hidden. The two
				// paths post event codes 2 and 1 respectively.
				if (Urls.NewsType == 1) {
					list.remove(rssOptionItem);
					AllColumnAdapter.navigationRssData.remove(rssOptionItem);
					AddRss(rssOptionItem);
					notifyDataSetChanged();
					NewsFreshEvent newsFreshEvent = new NewsFreshEvent(2);
					EventBus.getDefault().post(newsFreshEvent);
				} else {
					list.remove(rssOptionItem);
					deleteNviaRss(rssOptionItem);
					notifyDataSetChanged();
					NewsFreshEvent newsFreshEvent = new NewsFreshEvent(1);
					EventBus.getDefault().post(newsFreshEvent);
				}
			}
		});
		// The listener is attached only outside edit mode. Every cell is inflated afresh, so an
		// edit-mode cell carries no old listener and taps on its label do nothing.
		if(!SeuMobileApplication.newsColumnEdit){
			holder.textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					NewsFreshEvent newsFreshEvent = new NewsFreshEvent(5,rssOptionItem);
					EventBus.getDefault().post(newsFreshEvent);
				}

			});

		}
		// Edit mode replaces the selection outline with the plain grey one and shows the delete
		// button on every cell, leaving the click handler to reject types 0 and 1 with a toast.
		// Those types get the new_text colour.
		if(SeuMobileApplication.newsColumnEdit){
			holder.textView.setStrokeColor(R.color.news_gray);
			holder.textView.setStrokeWidth(UICommonUtil.dp2px(mCtx,1));
			holder.textView.setTxtColor(R.color.new_edit_text);
			if (rssOptionItem.getQueryType()==1 || rssOptionItem.getQueryType() == 0 ){
				holder.textView.setTxtColor(R.color.new_text);
			}else {
				holder.textView.setTxtColor(R.color.new_edit_text);
			}
			holder.deleView.setVisibility(View.VISIBLE);
			if (rssOptionItem.getQueryType()==1 || rssOptionItem.getQueryType() == 0 ){
				holder.textView.setTxtColor(R.color.new_text);
			}

		}else {
			holder.deleView.setVisibility(View.GONE);
		}

		// Titles longer than five characters, for example six, are drawn at size 10; shorter or
		// null titles keep the layout's size.
		if (title!=null&&title.length()>5){
			holder.textView.setTextSize(10);
		}
		holder.textView.setText(title);
		return convertView;
	}
	
	class ViewHolder {
		SkinCornerTextView textView;
		ImageView deleView;
	}
	//剪切转换顺序
	public void reorder(int a, int b){
		// Cut and insert rather than swap: for [A,B,C,D], reorder(0,2) removes A, giving [B,C,D],
		// then inserts it at 2, giving [B,C,A,D]. Equal positions leave the list as it is.
		if (a != b){
			NavigationRss itemA = list.remove(a); 
			list.add(b, itemA);
			notifyDataSetChanged();
		}
	}
	//编辑状态
	public void notifyEditable(boolean isEdit){
		// The flag is global, so every adapter that reads it sees the change on its next bind, but
		// only this adapter is redrawn here.
		SeuMobileApplication.newsColumnEdit = isEdit;
		notifyDataSetChanged();
	}
	public void deleteNviaRss(NavigationRss navigationRss) {
		try {
			navRssDao = DBHelper.getInstance(SeuMobileUtil.getContext()).getNavRssDao();
			// Hides the column by setting isShowNav to 0 on the existing row instead of deleting
			// it; createOrUpdate writes it back by id.
			navigationRss.setIsShowNav(0);
			navRssDao.createOrUpdate(navigationRss);
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}
	public void AddRss(NavigationRss rss)
	{
		try {
			RssOption r = new RssOption();
			// Both id and columnId take the navigation entry's column id, and userId is the
			// current user's.
			r.setId(rss.getColumnId());
			r.setColumnType(rss.getQueryType());
			r.setColumnName(rss.getName());
			r.setColumnId(rss.getColumnId());
			r.setSiteId(rss.getSiteId());
			r.setUserId(SeuMobileUtil.getCurrentUserId());
			rssDao = DBHelper.getInstance(SeuMobileUtil.getContext()).getRssOptionDao();
			// Inserts the option or overwrites the row with the same id. A failure is only logged,
			// and the removal already made in the UI stays.
			rssDao.createOrUpdate(r);
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}
	private void saveColumns() throws SQLException, JSONException {
		// With no current user the URL stays empty.
		String taURL = "";
		if(SeuMobileUtil.getCurrentUser()!=null){
			taURL = Urls.SaveUserSubUrl ;
		}
		navRssDao = DBHelper.getInstance(SeuMobileUtil.getContext()).getNavRssDao();
		QueryBuilder<NavigationRss, Long> queryBuilder = navRssDao.queryBuilder();
		queryBuilder.orderBy("sort", true);
		// Sends only rows with a non-zero id, isShowNav 1 and the current user's id (compared as
		// text), in ascending sort order.
		List<NavigationRss> allcolumns = queryBuilder.where().ne("id", 0).and().eq("isShowNav", 1).and().eq("userId",SeuMobileUtil.getCurrentUserId()+"").query();
		JSONArray jsonArray  = new JSONArray();
		for(NavigationRss column:allcolumns){
			JSONObject object = new JSONObject();
			object.put("siteId", column.getSiteId());
			object.put("columnId", column.getColumnId());
			object.put("name", column.getName());
			object.put("id", column.getId());
			jsonArray.put(object);
		}
		RequestParams parms = new RequestParams();
		// The whole array goes as one parameter named subscription on a GET request.
		parms.add("subscription", jsonArray.toString() );
		SeuHttpClient.getClient().get(taURL, parms, new SudyJsonHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				// The timestamp is saved on every successful response, before its result field is
				// checked, under the key Rss_Main_Column_Time joined with the login state.
				PreferenceUtil.getInstance(mCtx).saveCacheUser(SeuMobileUtil.Rss_Main_Column_Time+MainActivity.isLogin, System.currentTimeMillis());
				if(response!=null){
					try {
						// A result of "1" posts event code 2, and any other value logs the reason
						// field. A missing field throws JSONException, which is logged.
						if(response.getString("result").equals("1")){
							NewsFreshEvent newsFreshEvent = new NewsFreshEvent(2);
							EventBus.getDefault().post(newsFreshEvent);
						}else{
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
