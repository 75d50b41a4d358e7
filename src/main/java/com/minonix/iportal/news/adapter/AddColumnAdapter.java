/*
 * Shows column options that are not yet on the navigation bar in a grid and lets the user move one
 * onto it. While the global SeuMobileApplication.newsColumnEdit flag is set, each cell shows a
 * button. A tap on it removes the option from the backing list, stores a NavigationRss row for the
 * current user after the highest existing sort value, redraws the grid and posts a NewsFreshEvent.
 * The flag is read at every bind, so the owner must call notifyDataSetChanged after toggling it.
 */
package com.minonix.iportal.news.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.R;
import com.minonix.iportal.SeuMobileApplication;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.NavigationRss;
import com.minonix.iportal.db.news.RssOption;
import com.minonix.iportal.event.NewsFreshEvent;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;

import java.sql.SQLException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class AddColumnAdapter extends BaseAdapter {
	private Dao<NavigationRss, Long>navRssDao;
	private SudyActivity mCtx;
	private LayoutInflater inflater;
	/**
	 * Held by reference, so removals here change the caller's list; AllColumnAdapter passes its
	 * static rssOptionsDta.
	 */
	private List<RssOption> list;
	private int type;

	public AddColumnAdapter(SudyActivity ctx, List<RssOption> list) {
		mCtx = ctx;
		this.list = list;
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
		final RssOption rssOptionItem = (RssOption) getItem(position);
		String title = list.get(position).getColumnName();
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.grid_news_add, null);
			holder.textView = (TextView) convertView.findViewById(R.id.item_title_news);
			holder.addView = (ImageView)convertView.findViewById(R.id.remove_column);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if(SeuMobileApplication.newsColumnEdit){
			holder.addView.setVisibility(View.VISIBLE);
		}else{
			holder.addView.setVisibility(View.GONE);
		}
		holder.addView.setOnClickListener(v -> {
			// The option leaves this grid and its row is written before the event is posted, so
			// subscribers find the row already stored.
			list.remove(rssOptionItem);
			addNviaRss(rssOptionItem);
			notifyDataSetChanged();
			NewsFreshEvent newsFreshEvent = new NewsFreshEvent(1);
			EventBus.getDefault().post(newsFreshEvent);
		});
		holder.textView.setText(title);
		return convertView;
	}

	class ViewHolder {
		TextView textView;
		ImageView addView;
	}
	public void addNviaRss(RssOption rssOption) {
		try {
			navRssDao = DBHelper.getInstance(SeuMobileUtil.getContext()).getNavRssDao();
			NavigationRss navRss = new NavigationRss();
			String id = rssOption.getId();
			// The option id must contain an underscore; the part before it becomes the navigation
			// id, so "12_3" gives 12.
			navRss.setId(Long.parseLong(id.substring(0,id.indexOf("_"))));
			navRss.setName(rssOption.getColumnName());
			navRss.setQueryType(rssOption.getColumnType());
			navRss.setColumnId(rssOption.getColumnId());
			navRss.setSiteId(rssOption.getSiteId());
			navRss.setUserId(SeuMobileUtil.getCurrentUserId());
			navRss.setIsShowNav(1);
			// Places the column last: with a current maximum sort of 7 it gets 8.
			navRss.setSort(queryMaxSort()+1);
			// createOrUpdate inserts the row or overwrites an existing row with the same id, so
			// re-adding a hidden column reuses its row.
			navRssDao.createOrUpdate(navRss);
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}
	public int queryMaxSort(){
		try {
			navRssDao = DBHelper.getInstance(SeuMobileUtil.getContext()).getNavRssDao();
			// The user id is bound as text to the placeholder, and the long result is narrowed to
			// int. On SQLException the maximum is taken as 0, so the new column gets sort 1.
			return (int) navRssDao.queryRawValue("select max(sort) from t_m_navigationrss where userId=?",SeuMobileUtil.getCurrentUserId()+"");
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
			return 0;
		}
	}
}
