/*
 * Backs a list of right-hand function entries. Each RightFunction row gets an icon loaded through
 * Glide and, based on its right key, a fixed label and a click action. The actions open the
 * scanner, settings, feedback or QR code screen, or ask the user to log in. Rows are recycled
 * through a FunctionHolder stored as the view tag, so getView rewrites the icon, label and
 * listener on each bind. The SudyActivity passed in is kept as the context and is cast to Activity
 * for the login dialog.
 */
package com.minonix.iportal.index;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.index.RightFunction;
import com.minonix.iportal.event.PopWindowEvent;
import com.minonix.iportal.mine.MyQRCodeActivity;
import com.minonix.iportal.mine.SettingActivity;
import com.minonix.iportal.mine.UserFeedBackActivity;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.zxing.client.MipcaActivityCapture;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class IndexFunctionAdapter extends BaseAdapter {

	private List<RightFunction> list;

	private LayoutInflater inflater;

	private Context mCtx;

	/**
	 * Keeps the list reference as given, so getCount and getView see later changes to that list
	 * once notifyDataSetChanged is called.
	 */
	public IndexFunctionAdapter(SudyActivity ctx, List<RightFunction> list) {
		super();
		this.mCtx = ctx;
		this.list = list;
		this.inflater = LayoutInflater.from(ctx);
	}

	@Override
	public Object getItem(int position) {
		return this.list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever items move in the list.
		return position;
	}

	@Override
	public int getCount() {
		return this.list.size();
	}

	/**
	 * Caches the three child views looked up once per inflated row, so recycled rows skip
	 * findViewById.
	 */
	class FunctionHolder {

		public ImageView rightIcon;

		public TextView rightContent;

		public LinearLayout linearLayout;

	}

	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		FunctionHolder holder;

		RightFunction rf = this.list.get(position);

		if (rowView == null) {
			holder = new FunctionHolder();
			// A null rowView means there is nothing to recycle: a new row is inflated and its
			// holder is attached with setTag, which the else branch reads back.
			rowView = inflater.inflate(R.layout.item_index_function, null);
			holder.rightIcon = rowView.findViewById(R.id.right_icon);
			holder.rightContent = rowView.findViewById(R.id.right_text);
			holder.linearLayout = rowView.findViewById(R.id.scan);
			rowView.setTag(holder);
		} else {
			holder = (FunctionHolder) rowView.getTag();
		}

		String iconUrl = rf.getRightIcon();
		if (iconUrl != null && iconUrl.length() != 0) {
			if (iconUrl.startsWith("drawable://")) {
				Glide.with(mCtx).load(Integer.parseInt(iconUrl.substring(11))).placeholder(R.drawable.app_icon_bg).into(holder.rightIcon);
			} else {
				Glide.with(mCtx).load(iconUrl).placeholder(R.drawable.app_icon_bg).into(holder.rightIcon);
			}
		} else {
			// An absent or empty icon still goes through Glide, so the placeholder replaces
			// whatever image the recycled row held.
			Glide.with(mCtx).load("").placeholder(R.drawable.app_icon_bg).into(holder.rightIcon);
		}
		// The right key picks both the label and the action, and getRight() must be non-null for
		// equals to run. The listener sits on the row's scan layout and is replaced on every bind.
		if (rf.getRight().equals("ScanVC")) {
			holder.rightContent.setText("扫一扫");
			holder.linearLayout.setOnClickListener(v -> {
				Intent intent = new Intent(mCtx, MipcaActivityCapture.class);
				// Subscribers on the default EventBus get a PopWindowEvent before the scanner
				// starts.
				PopWindowEvent pwe = new PopWindowEvent("");
				EventBus.getDefault().post(pwe);
				mCtx.startActivity(intent);
			});
		} else if (rf.getRight().equals("SetVC")) {
			holder.rightContent.setText("设置");
			holder.linearLayout.setOnClickListener(v -> {
				Intent intent = new Intent(mCtx, SettingActivity.class);
				mCtx.startActivity(intent);
			});
		} else if (rf.getRight().equals("contact")) {
			holder.rightContent.setText("通讯录");
			holder.linearLayout.setOnClickListener(v -> {
				// Acts only when no user is signed in, opening login as a dialog; mCtx must be an
				// Activity for the cast.
				if (SeuMobileUtil.getCurrentUser() == null) {
					SeuMobileUtil.startLoginActivityForResultToDialog((Activity) mCtx);
				}
			});
		} else if (rf.getRight().equals("suggestion")) {
			holder.rightContent.setText("意见反馈");
			holder.linearLayout.setOnClickListener(v -> {
				if (SeuMobileUtil.getCurrentUser() != null) {
					Intent intent = new Intent(mCtx, UserFeedBackActivity.class);
					mCtx.startActivity(intent);
				} else {
					SeuMobileUtil.startLoginActivityForResultToDialog((Activity) mCtx);
				}
			});
		} else if (rf.getRight().equals("main") && Urls.TargetType == 330) {
			holder.rightContent.setText("扫一扫");
			holder.linearLayout.setOnClickListener(v -> {
				Intent intent = new Intent(mCtx, MipcaActivityCapture.class);
				mCtx.startActivity(intent);
			});
		} else if (rf.getRight().equals("myqrcode")) {// 我的二维码
			holder.rightContent.setText("我的二维码");
			holder.linearLayout.setOnClickListener(v -> {
				if (SeuMobileUtil.getCurrentUser() != null) {
					Intent intent = new Intent(mCtx, MyQRCodeActivity.class);
					mCtx.startActivity(intent);
				} else {
					// Unlike the other branches that need login, this one uses startLoginActivity
					// rather than the dialog variant.
					SeuMobileUtil.startLoginActivity(mCtx);
				}
			});
		}
		return rowView;
	}

}
