/*
 * Fills the home header grid with ShortFunctionBar shortcuts and routes their clicks. getView
 * binds each item's name and icon, plus an unread badge for the message item. The click listener
 * branches on type and link: the native scan, feedback and message screens, web links in
 * WebAppActivity, and apps found by package name. An app is first looked up in the local CacheApp
 * table. If it is missing, or the lookup throws, queryApp fetches it from the server and stores
 * it. open then checks login by auth type before AppCollectUtil launches the app.
 */
package com.minonix.iportal.index;

import android.annotation.SuppressLint;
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
import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.WebAppActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.index.ShortFunctionBar;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.mine.UserFeedBackActivity;
import com.minonix.iportal.msg.MsgMainActivity;
import com.minonix.iportal.util.AppCollectUtil;
import com.minonix.iportal.util.AppOpenListener;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.comTabView.MsgView;
import com.minonix.iportal.util.comTabView.UnreadMsgUtils;
import com.minonix.zxing.client.MipcaActivityCapture;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import org.json.JSONObject;

public class IndexHeaderAdapter extends BaseAdapter {

	/**
	 * Public and used as given, so callers can edit the items and then call notifyDataSetChanged.
	 */
	public List<ShortFunctionBar> list;

	private LayoutInflater inflater;

	private SudyActivity mCtx;

	/**
	 * Reassigned from DBHelper on each local lookup and in queryApp's success callback, rather
	 * than set once in the constructor.
	 */
	private Dao<CacheApp, Long> cappDao = null;

	public IndexHeaderAdapter(SudyActivity ctx, List<ShortFunctionBar> list) {
		super();
		this.mCtx = ctx;
		this.inflater = LayoutInflater.from(ctx);
		this.list = list;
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

	/**
	 * View lookups cached per inflated grid cell and kept as the cell's tag.
	 */
	class IndexFirstItemHolder {
		public ImageView imageView;

		public TextView textView;

		public LinearLayout gridItem;

		public MsgView unread_msg_tip;
	}

	@Override
	@SuppressLint({"InflateParams", "ViewHolder"})
	public View getView(int position, View gridItemView, ViewGroup parent) {
		IndexFirstItemHolder holder;

		final ShortFunctionBar item = list.get(position);

		if (gridItemView == null) {
			holder = new IndexFirstItemHolder();
			// Inflating with the parent but attachToRoot false takes layout params from the grid
			// and leaves adding the view to the grid itself.
			gridItemView = inflater.inflate(R.layout.item_index_dummy, parent,
					false);

			holder.imageView = gridItemView.findViewById(R.id.dumicon);
			holder.unread_msg_tip = (MsgView) gridItemView
					.findViewById(R.id.unread_msg_tip);
			holder.textView = gridItemView.findViewById(R.id.dumcontent);
			holder.gridItem = gridItemView.findViewById(R.id.item);

			gridItemView.setTag(holder);
		} else {
			holder = (IndexFirstItemHolder) gridItemView.getTag();
		}



		holder.textView.setText(item.getName());
		String url = item.getIcon();

		// Native items with no icon URL pick a bundled drawable by matching the link. A non-empty
		// http or https URL is loaded remotely with the default placeholder.
		if ((item.getType()).equals("nativeComponent")) {
			if (url == null || url.length() == 0) {
				if ((item.getLink()).equals("scan")) {// 扫一扫
					Glide.with(mCtx).load(R.drawable.header_scan).into(holder.imageView);
				} else if ((item.getLink()).equals("pay")) {// 支付
					Glide.with(mCtx).load(R.drawable.header_pay).into(holder.imageView);
				} else if ((item.getLink()).equals("signIn")) {// 签到
					Glide.with(mCtx).load(R.drawable.header_sign).into(holder.imageView);
				} else if ((item.getLink()).equals("notice")) {// 通知
					Glide.with(mCtx).load(R.drawable.header_notice).into(holder.imageView);
				} else if ((item.getLink())
						.equals("calendar")) {// 日历
					Glide.with(mCtx).load(R.drawable.header_cale).into(holder.imageView);
				} else if ((item.getLink())
						.equals("pending")) {// 工作快递、待办事宜
					Glide.with(mCtx).load(R.drawable.header_pend).into(holder.imageView);
				} else if ((item.getLink())
						.equals("oa")) {// OA审批
					Glide.with(mCtx).load(R.drawable.header_oa).into(holder.imageView);
				}
			} else if (url.startsWith("http://")
					|| url.startsWith("https://")) {
				Glide.with(mCtx).load(url).placeholder(R.drawable.app_icon_bg).into(holder.imageView);
			}
		} else {
			// Other item types fall back to the app_icon_bg drawable when no icon is given.
			if (url == null || url.length() == 0) {
				Glide.with(mCtx).load(R.drawable.app_icon_bg).into(holder.imageView);
			} else if (url.startsWith("http://")
					|| url.startsWith("https://")) {
				Glide.with(mCtx).load(url).placeholder(R.drawable.app_icon_bg).into(holder.imageView);
			}
		}
		// Only the message link shows a badge, with the count read from local conversation storage
		// through ChatOperationUtil.
		if ((item.getLink()).equals("message")) {
			long count = ChatOperationUtil.localQueryConvCount(mCtx);
			UnreadMsgUtils.showShiep(holder.unread_msg_tip, count);
		}
		holder.gridItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The link serves as the URL or package stem checked below. Branch order matters:
				// native scan, suggestion and message are tested before the generic http prefix.
				String url = item.getLink();
				if ((item.getType()).equals("nativeComponent")
						&& (item.getLink()).equals("scan")) { // /判断是否是扫一扫

					Intent intent = new Intent(mCtx,
							MipcaActivityCapture.class);
					mCtx.startActivity(intent);

				} else if ((item.getType()).equals("nativeComponent")
						&& (item.getLink()).equals("suggestion")) {
					if (SeuMobileUtil.getCurrentUser() != null) {
						Intent intent = new Intent(mCtx,
								UserFeedBackActivity.class);
						mCtx.startActivity(intent);
					} else {
						SeuMobileUtil.startLoginActivityForResultToDialog(mCtx);
					}
				} else if ((item.getType()).equals("nativeComponent")
						&& (item.getLink()).equals("message")) {

					if (SeuMobileUtil.getCurrentUser() != null) {
						Intent intent = new Intent(mCtx,
								MsgMainActivity.class);
						mCtx.startActivity(intent);
					} else {
						SeuMobileUtil.startLoginActivityForResultToDialog(mCtx);
					}

				} else if ((item.getLink())
						.equals("www.baidu.com")) {
					ToastUtil.show("功能暂未开放。");
				} else if (url.startsWith("http")) { // 轻应用部分的处理

					if (SeuMobileUtil.getCurrentUser() != null) {
						Intent intent = new Intent(mCtx, WebAppActivity.class);
						intent.putExtra("title", item.getName());
						intent.putExtra("urls", url);
						mCtx.startActivity(intent);
					} else {
						SeuMobileUtil.startLoginActivityForResultToDialog(mCtx);
					}

				} else {// 点击下面的已启用应用的部分走下面的逻辑
					String packageName = "";
					try {
						// The local package name is the link plus "-android"; for example, link
						// "abc" is looked up as "abc-android".
						packageName = url + "-android";

						cappDao = DBHelper.getInstance(mCtx).getCacheAppDao();
						List<CacheApp> apps = cappDao.queryForEq("packageName",
								packageName);
						// A cached match opens at once using the first row; no rows means asking
						// the server.
						if (apps != null && apps.size() > 0) {
							CacheApp myapp = apps.get(0);
							open(mCtx, myapp);
						} else {
							// 根据packageName查询应用的接口
							queryApp(mCtx, packageName);
						}
					} catch (Exception e) {
						// A database failure also falls back to the server query, using the same
						// packageName.
						SeuLogUtil.error(e);
						// 根据packageName查询应用的接口
						queryApp(mCtx, packageName);
					}
				}
			}
		});

		return gridItemView;
	}

	// 打开应用
	private void open(Context ctx, CacheApp myapp) {
		// Auth types 2, 3 and 5 open without a signed-in user. Any other type sends an anonymous
		// user to login and returns before launching.
		if (myapp.getAuthType() != 2 && myapp.getAuthType() != 5
				&& myapp.getAuthType() != 3) { // 如果是需要授权访问的应用并且没有登录的话，跳转到登陆页面进行登陆
			if (SeuMobileUtil.getCurrentUser() == null) {
				SeuMobileUtil.startLoginActivity(mCtx);
				return;
			}
		}
		// ctx must be an Activity. The listener is set before open so that its callbacks can
		// report a failed or deleted app.
		AppCollectUtil appCollectUtil = AppCollectUtil.getInstance(
				(Activity) ctx);
		appCollectUtil.setOpenListener(new AppOpenListener() {
			@Override
			public void onOpenFailure() {
				ToastUtil.show("应用打开失败");
			}

			@Override
			public void onDelete() {
				ToastUtil.show("应用已经被删除，打开失败");
			}
		});
		appCollectUtil.open(myapp);
	}

	// 通过packageName查询应用信息
	private void queryApp(final Context ctx, String packageName) {
		// 访问服务器获取应用信息:
		RequestParams params = new RequestParams();
		params.put("packageName", packageName);
		// Posts the package name to the app details endpoint; the response arrives later in the
		// handler below.
		SeuHttpClient.getClient().post(Urls.Query_AppDetails_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
										  Throwable throwable,
										  org.json.JSONObject obj) {
						// A failed request shows a toast before the base handler runs.
						ToastUtil.show("应用打开失败");
						super.onFailure(statusCode, headers, throwable, obj);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  org.json.JSONObject response) {
						// A "result" of "1" means success. The "data" object is copied into a new
						// CacheApp and saved with createOrUpdate, so the next tap finds it
						// locally, and then it is opened. Any other result only logs "reason", and
						// a missing key throws and is logged by the catch.
						if (response != null) {
							try {
								if (response.getString(
										"result")
										.equals(
												"1")) {
									JSONObject jsonApp = response
											.getJSONObject(
													"data");

									// 保存引用
									cappDao = DBHelper.getInstance(ctx)
											.getCacheAppDao();
									CacheApp mCacheApp = new CacheApp();
									JSONObjectUtil.setApp(jsonApp,
											mCacheApp);

									cappDao.createOrUpdate(mCacheApp);
									open(ctx, mCacheApp);
								} else {
									SeuLogUtil.error("AppCall",
											response.getString(
													"reason"));
								}
							} catch (Exception e) {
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
