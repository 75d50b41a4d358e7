package com.minonix.iportal.msg.album;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.PublishArticleCreatePhoto;
import com.minonix.iportal.ui.common.UICommonUtil;

import java.util.List;

@SuppressLint("InflateParams") 
public class DialogClusterAlbumUploadAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<PublishArticleCreatePhoto> dataList;
	private Context mCtx;
	private int cellWidth;
    
    public DialogClusterAlbumUploadAdapter(Context context,List<PublishArticleCreatePhoto> lstDataResurce){
    	inflater = LayoutInflater.from(context);
    	dataList = lstDataResurce; 
    	this.mCtx = context;
		// cellWidth is the screen width minus a 64dp margin, split into four. For example, with a
		// 1080 px screen and a margin of 192 px, each cell is (1080-192)/4 = 222 px.
		int margin = UICommonUtil.dp2px(context, 64);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		cellWidth = (dm.widthPixels - margin)/4;
    }
    
	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return dataList.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return dataList.get(arg0).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View mView;
		AppItemHolder holder;
		PublishArticleCreatePhoto item = (PublishArticleCreatePhoto) getItem(position);
		
		if(convertView == null){
			holder = new AppItemHolder();
			mView = inflater.inflate(R.layout.item_dialog_group_album_upload, null);
			holder.imageView = mView.findViewById(R.id.item_dialog_group_album_upload_img);
		}else{
			mView = convertView;
			holder = (AppItemHolder) mView.getTag();
		}

		if(position == getCount()-1 && dataList.get(position).getThumbUrl().equals("2131231247")) {
			String url = "drawable://" + item.getThumbUrl();
			Glide.with(mCtx).load(url.substring(11)).placeholder(R.drawable.icon_album_bg)
					.error(R.drawable.icon_album_bg).into(holder.imageView);
		} else {
			if (item.getThumbUrl().startsWith("http://")||item.getThumbUrl().startsWith("https://")) {
			Glide.with(mCtx).load(item.getThumbUrl()).placeholder(R.drawable.icon_album_bg).error(R.drawable.icon_album_bg)
					.into(holder.imageView);
			} else {
				Glide.with(mCtx).load("file://" + item.getThumbUrl()).placeholder(R.drawable.icon_album_bg)
						.error(R.drawable.icon_album_bg).into(holder.imageView);
			}
		}

		// Size is set on every bind, so recycled cells stay square at cellWidth.
		ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
		params.height = cellWidth;
		params.width = cellWidth;
		holder.imageView.setLayoutParams(params);
		mView.setTag(holder);
		
		return mView;
	}
	
	/**
	 * Only swaps the list reference; the caller must call notifyDataSetChanged itself.
	 */
	public void setDataList(List<PublishArticleCreatePhoto> lstDataResurce){
		dataList = lstDataResurce;
	}
	
	class AppItemHolder{
		public ImageView imageView;
	}
}
