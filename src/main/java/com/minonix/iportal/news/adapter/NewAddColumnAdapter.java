/*
 * Lists news columns the user has not subscribed to, each row showing a title and an add button
 * that appears only while the global column-edit flag is on. Tapping add, if the shared navigation
 * list holds 15 or fewer entries, takes the option out of this list, deletes its RssOption row,
 * and turns it into a NavigationRss. That NavigationRss is given a sort one past the user's
 * current maximum and posted in a NewsFreshEvent with code 1. The DAO fields are fetched again
 * from DBHelper on each use.
 */
package com.minonix.iportal.news.adapter;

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
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SeuMobileApplication;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.NavigationRss;
import com.minonix.iportal.db.news.RssOption;
import com.minonix.iportal.event.NewsFreshEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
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

public class NewAddColumnAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private SudyActivity mCtx;
	private List<RssOption> list;
	private Dao<RssOption, Long> rssDao;
	private Dao<NavigationRss, Long> navRssDao;
	private LayoutInflater inflater;
	private int type;

	public NewAddColumnAdapter(SudyActivity mContext, List<RssOption> mColumns) {
		mCtx = mContext;
		list = mColumns;
		inflater = LayoutInflater.from(mContext);
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(mCtx).inflate(R.layout.new_rece_item_add, parent, false);
		return new ColumnsHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		// Holders are recycled, so visibility is set on every bind; otherwise a row could keep the
		// state it had for an earlier option.
		if (SeuMobileApplication.newsColumnEdit) {
			((ColumnsHolder) holder).addView.setVisibility(View.VISIBLE);
		} else {
			((ColumnsHolder) holder).addView.setVisibility(View.GONE);
		}
		// The option object is captured rather than the position, so the click removes the right
		// entry even after earlier removals have shifted positions.
		RssOption option = list.get(position);
		String text = list.get(position).getColumnName();
		((ColumnsHolder) holder).addView.setOnClickListener(v -> {
			// Only a size above 15 is refused, so a list of 15 still accepts one more and grows to
			// 16.
			if (AllColumnAdapter.navigationRssData.size() > 15) {
				ToastUtil.show("订阅栏目超过最大数量");
			} else {
				// The row is removed from the list and the whole list redrawn before the database
				// delete and the event, so the UI updates even if the delete fails.
				list.remove(option);
				NewAddColumnAdapter.this.notifyDataSetChanged();
				deleteRss(option);
				// addNviaRss returns null when a SQLException occurs, so the posted event can
				// carry null.
				NewsFreshEvent editColumnEvent = new NewsFreshEvent(1, addNviaRss(option));
				EventBus.getDefault().post(editColumnEvent);
			}
		});
		// Titles longer than 5 characters after trimming get 10sp text; for example, a 6-character
		// name is shrunk.
		if (null != text && text.trim().length() > 5) {
			Log.e("dev_user", "汉字长度：" + text.length() + ":" + text);
			((ColumnsHolder) holder).textView.setTextSize(10);
		}
		((ColumnsHolder) holder).textView.setText(null == text ? "" : text.trim());
	}

	/**
	 * A SQLException is logged and swallowed, so the caller continues as if the row were gone.
	 */
	public void deleteRss(RssOption option) {
		try {
			rssDao = DBHelper.getInstance(SeuMobileUtil.getContext()).getRssOptionDao();
			rssDao.delete(option);
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	@Override
	public int getItemCount() {
		return list.size();
	}

	public NavigationRss addNviaRss(RssOption option) {
		try {
			navRssDao = DBHelper.getInstance(SeuMobileUtil.getContext()).getNavRssDao();
			QueryBuilder<NavigationRss, Long> navigationRssBuilder = navRssDao.queryBuilder();
			navigationRssBuilder.orderBy("sort", true);
			navigationRssBuilder.where().ne("id", 0).and().eq("isShowNav", 1).and()
					.eq("userId", "" + SeuMobileUtil.getCurrentUserId()).query();

			NavigationRss rss = new NavigationRss();
			String id = option.getId();
			// The option id must start with a number followed by an underscore; for example,
			// "42_7" gives nav id 42. With no underscore, indexOf returns -1 and substring throws
			// an uncaught exception.
			rss.setId(Long.parseLong(id.substring(0, id.indexOf("_"))));
			rss.setName(option.getColumnName());
			rss.setQueryType(2);
			rss.setColumnId(option.getColumnId());
			rss.setSiteId(option.getSiteId());
			rss.setUserId(SeuMobileUtil.getCurrentUserId());
			rss.setIsShowNav(1);
			// If the user's current maximum sort is 7, the new entry gets 8; a failed query leaves
			// maxSort at 0, giving 1.
			rss.setSort(queryMaxSort() + 1);
			return rss;
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return null;
	}

	public int queryMaxSort() {
		int maxSort = 0;
		try {
			navRssDao = DBHelper.getInstance(SeuMobileUtil.getContext()).getNavRssDao();
			// queryRawValue returns a long, which is narrowed to int here.
			maxSort = (int) navRssDao.queryRawValue(
					"select max(sort) from t_m_navigationrss where userId=?", "" + SeuMobileUtil.getCurrentUserId());
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return maxSort;
	}

	/**
	 * Serializes the user's visible navigation columns, ordered by sort, into a JSON array of
	 * siteId, columnId, name and id. It sends that array as the "subscription" parameter of a GET
	 * request.
	 */
	private void saveColumns() throws SQLException, JSONException {
		String url = "";
		/*** 如果有登录账号 ***/
		if (SeuMobileUtil.getCurrentUser() != null) {
			url = Urls.SaveUserSubUrl;
		}
		navRssDao = DBHelper.getInstance(SeuMobileUtil.getContext()).getNavRssDao();
		QueryBuilder<NavigationRss, Long> navigationRssBuilder = navRssDao.queryBuilder();
		navigationRssBuilder.orderBy("sort", true);
		List<NavigationRss> rsslist = navigationRssBuilder.where().ne("id", 0).and().eq("isShowNav", 1).and()
				.eq("userId", "" + SeuMobileUtil.getCurrentUserId()).query();
		JSONArray array = new JSONArray();
		JSONObject object = null;
		for (NavigationRss rss : rsslist) {
			object = new JSONObject();
			object.put("siteId", rss.getSiteId());
			object.put("columnId", rss.getColumnId());
			object.put("name", rss.getName());
			object.put("id", rss.getId());
			array.put(object);
		}
		RequestParams params = new RequestParams();
		params.add("subscription", array.toString());
		SeuHttpClient.getClient().get(url, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
				super.onFailure(statusCode, headers, throwable, response);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				PreferenceUtil utils = PreferenceUtil.getInstance(mCtx);
				// The timestamp is stored on every success callback, whatever the server's result
				// value turns out to be.
				utils.saveCacheUser(SeuMobileUtil.Rss_Main_Column_Time + MainActivity.isLogin, System.currentTimeMillis());
				if (response != null) {
					try {
						// Success is the string "1"; any other result logs the server's reason
						// instead of redrawing.
						if (response.getString("result").equals("1")) {
							NewAddColumnAdapter.this.notifyDataSetChanged();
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

	/**
	 * Caches the title view and the add button so that binding does no view lookups.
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

}
