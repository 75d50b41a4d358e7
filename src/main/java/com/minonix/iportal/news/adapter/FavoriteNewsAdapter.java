/*
 * Lists saved favourites, each with its title, an optional source line and its save time, and
 * optionally a delete button per row. setShow toggles the buttons. A tap calls the
 * OnItemClickListener registered through setOnDeleteItemClickListener with the row position, and
 * removal is left to that listener.
 */
package com.minonix.iportal.news.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.news.MyFavorite;
import com.minonix.iportal.util.DateUtil;

import java.util.List;

public class FavoriteNewsAdapter extends BaseAdapter{
	private Context mCtx;
	private LayoutInflater inflater;
	private List<MyFavorite> favorites;
	/**
	 * Read only in getView, so after setShow the owner must refresh the list before rows already
	 * on screen change.
	 */
	boolean isShow = false;

	public FavoriteNewsAdapter(Context ctx,List<MyFavorite> lists){
		this.mCtx=ctx;
		inflater = LayoutInflater.from(mCtx);
		this.favorites=lists;
	}

	public void setShow(boolean isShow){
		this.isShow= isShow;
	}

	@Override
	public int getCount() {
		return favorites.size();
	}

	@Override
	public Object getItem(int position) {
		return favorites.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the favourite's own id rather than its position.
		return favorites.get(position).getId();
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		MyFavoriteHolder holder;
		MyFavorite myFavorite = favorites.get(position);

		// New rows build their holder here; the tag is set at the end of getView, so a recycled
		// row always carries one.
		if(convertView ==null){
			holder = new MyFavoriteHolder();
			convertView = inflater.inflate(R.layout.item_myfavorite, null);
			holder.titleView = (TextView) convertView.findViewById(R.id.content_title_mf);
			holder.fromView = (TextView) convertView.findViewById(R.id.from_mf);
			holder.timeView = (TextView) convertView.findViewById(R.id.time_mf);
			holder.deleteView = (ImageView) convertView.findViewById(R.id.item_delete_myfavor);
		}else{
			holder = (MyFavoriteHolder) convertView.getTag();
		}
		holder.titleView.setText(myFavorite.getArticleTitle());
		// A null or empty source hides the line. Recycled rows need this because a previous item
		// may have shown it.
		if(myFavorite.getFrom()==null||myFavorite.getFrom().length()==0){
			holder.fromView.setVisibility(View.GONE);
		}else{
			holder.fromView.setText("来自  "+myFavorite.getFrom());
			holder.fromView.setVisibility(View.VISIBLE);
		}
		holder.timeView.setText("收藏于 "+DateUtil.convertLongToDateStringDd(myFavorite.getFavTime()));
		if(isShow){
			holder.deleteView.setVisibility(View.VISIBLE);
			// The listener must be set before delete mode is turned on, because the tap calls it
			// directly with the position captured at this bind.
			holder.deleteView.setOnClickListener(v -> mOnDeleteItemClickListener.onClick(position));
		}else{
			holder.deleteView.setVisibility(View.GONE);
		}
		convertView.setTag(holder);
		return convertView;
	}

	class MyFavoriteHolder {
		TextView titleView, fromView, timeView;
		ImageView deleteView;
	}

	OnItemClickListener mOnDeleteItemClickListener;

	public void setOnDeleteItemClickListener(OnItemClickListener listener) {
		this.mOnDeleteItemClickListener = listener;
	}
	public interface OnItemClickListener {
		void onClick(int position);
	}
}
