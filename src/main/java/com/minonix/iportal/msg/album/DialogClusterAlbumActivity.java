/*
 * Shows one group album's photos grouped into day sections and lets group managers upload photos
 * or batch-delete them. Each time the screen resumes it registers for event-bus events, decides
 * whether to show the upload-list icon, and loads data: from the server when a network is
 * available, otherwise straight from the local database. Server results are written into the local
 * album-picture table on a background task, and the list is then rebuilt from that table by
 * localQueryAlbums, so the database is what the list always renders. The isEdit flag is shared by
 * the toolbar, the bottom button and the grid cells, and the cells collect selected pictures in
 * dataPicsSelect for deletion.
 */
package com.minonix.iportal.msg.album;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.ClusterAlbum;
import com.minonix.iportal.db.msg.group.AlbumPicture;
import com.minonix.iportal.db.msg.group.GroupAlbum;
import com.minonix.iportal.event.NetWorkEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.ClusterUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.xlistview.SimpleScrollGridView;
import com.minonix.iportal.xlistview.XListView;

import cz.msebera.android.httpclient.Header;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对话消息界面 群相册 群相册相片  相册相片上传
 */
public class DialogClusterAlbumActivity extends SudyActivity implements XListView.IXListViewListener {

	private XListView mListView;
	/**
	 * This same list instance is handed to the section adapter, so it is filled in place and then
	 * followed by notifyDataSetChanged rather than replaced.
	 */
	private List<ClusterAlbum> data = new ArrayList<ClusterAlbum>();
	private MsgClusterAlbumDetailAdapter adapter;
	private GifMovieView emptyView;
	/**
	 * Selects between browse mode and batch-delete mode; it changes what the bottom button does
	 * and which click listener each grid cell gets when it is bound.
	 */
	private boolean isEdit = false;
	private List<AlbumPicture> dataPicsSelect = new ArrayList<AlbumPicture>();// 待操作的图片
	private String boxId;
	private String albumId;
	private long ownerId;
	/**
	 * Set when the delete confirmation opens and cleared on cancel or when the server replies, so
	 * repeated taps cannot start a second delete.
	 */
	private boolean deleting = false;
	private LinearLayout uploadPicLayout;
	private ImageView uploadPicImageView;
	private TextView uploadPicTextView;
	/**
	 * Reassigned from the database helper in several places and also read by insertDB on the
	 * background task's thread.
	 */
	private Dao<AlbumPicture, String> picDao;

	private ImageView backImg;
	private TextView title;
	private TextView rightActionBarTextView;
	private ImageView rightActionBarImageView;
	private String groupAlbumName;

	/**
	 * The order matters: initAlbumName needs albumId from initIntent, and initView must run after
	 * initAlbumName because the toolbar title is set from groupAlbumName. Photos are not loaded
	 * here but in onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_cluster_album);
		initIntent();
		initAlbumName();
		initView();
		initEvent();
	}

	/**
	 * Uses the subject of the first local group-album row with this albumId as the title; on an
	 * SQL error it only logs, and the title stays null.
	 */
	private void initAlbumName() {
		try {
			groupAlbumName = ((GroupAlbum) DBHelper.getInstance(this).getGroupAlbumDao().queryBuilder().where().eq("albumId", albumId).queryForFirst())
					.getSubject();
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	private void initIntent() {
		Intent intent = getIntent();
		boxId = intent.getStringExtra("boxId");
		albumId = intent.getStringExtra("albumId");
		ownerId = SeuMobileUtil.getCurrentUserId();
	}

	/**
	 * Prevents onRefresh from starting a new load while one is running; it is cleared at the end
	 * of localQueryAlbums.
	 */
	private boolean isRefreshing = false;

	private void initView() {
		// Must run first, because the permission check below hides toolbar views that initToolBar
		// looks up.
		initToolBar();
		mListView = (XListView) findViewById(R.id.cluster_album_listview);
		emptyView = SeuUtil.setListEmptyView(this, mListView, R.drawable.iportal_loading);
		adapter = new MsgClusterAlbumDetailAdapter(this, data);
		mListView.setAdapter(adapter);
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(true);
		mListView.setXListViewListener(this);
		uploadPicLayout = (LinearLayout) findViewById(R.id.upload_pic_layout);
		uploadPicImageView = (ImageView) findViewById(R.id.upload_pic_imageview);
		uploadPicTextView = (TextView) findViewById(R.id.upload_pic_textview);
		// Users who are not a manager or the master of the box cannot see the manage text, the
		// upload-list icon or the bottom upload button.
		if (!ClusterUtil.checkClusterManagerOrMaster(this, boxId)) {
			rightActionBarTextView.setVisibility(View.GONE);
			rightActionBarImageView.setVisibility(View.GONE);
			uploadPicLayout.setVisibility(View.GONE);
		}
	}

	private void initEvent() {
		uploadPicLayout.setOnClickListener(uploadPicListener);
	}

	/**
	 * The bottom button has two roles: it uploads in browse mode and deletes the selected photos
	 * in edit mode.
	 */
	private View.OnClickListener uploadPicListener = v -> {
        if (!isEdit)
            uploadPic();
        else
            deletePic();
    };

	/**
	 * 上传图片
	 */
	private void uploadPic() {
		// Request code 5016 is matched in onActivityResult, which rebuilds the list from the
		// database when the upload screen returns RESULT_OK.
		Intent intent = new Intent(this, DialogClusterAlbumUploadActivity.class);
		intent.putExtra("boxId", boxId);
		intent.putExtra("albumId", albumId);
		startActivityForResult(intent, 5016);
	}

	/**
	 * 删除群照片
	 */
	private void deletePic() {
		// With nothing selected, the user gets a toast and no dialog opens, so deleting stays
		// false.
		if (dataPicsSelect.size() == 0) {
			toast("还未选择相片！");
			return;
		}
		if (!deleting) { // 同步阻塞控制，如果当前正在删除，那么这次点击无效
			deleting = true; // 将现在的状态锁住
			AlertDialogUtil.confirm(activity, new AlertDialogConfirmListener() {
				@Override
				public void onConfirm() {
					// Joins the selected ids and drops the trailing comma; for ids a and b this
					// gives "a,b," and then "a,b". The selection is cleared before the request,
					// and deleting stays true until the server replies.
					String photoIds = "";
					for (AlbumPicture dataPicSelect : dataPicsSelect) {
						photoIds += dataPicSelect.getPhotoId() + ",";
					}
					photoIds = (String) photoIds.subSequence(0, photoIds.length() - 1);
					dataPicsSelect.clear();
					deleteAlbumPicNet(photoIds);
				}

				@Override
				public void onCancel() {
					super.onCancel();
					deleting = false;
				}
			}, "您正在删除这些相片，确认继续？");

		}

	}

	/**
	 * 联网删除群照片
	 */
	private void deleteAlbumPicNet(final String photoIds) {
		// Posts the comma-separated ids. Only when result is "1" are the matching local rows
		// removed one by one and the list rebuilt; otherwise only the server's reason is logged.
		// Both callbacks release the deleting lock.
		RequestParams params = new RequestParams();
		params.put("photoIds", photoIds);
		params.put("albumId", albumId);
		params.put("boxId", boxId);
		SeuHttpClient.getClient().post(Urls.GROUP_DELETE_ALBUM_PHOTO_URL, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				toast(getString(R.string.networkerror));
				super.onFailure(statusCode, headers, throwable, errorResponse);
				deleting = false;
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						boolean result = response.getString("result").equals("1");
						if (result) {
							try {
								picDao = DBHelper.getInstance(getApplicationContext()).getAlbumPictureDao();
								// The ids are split on the same comma used to join them in
								// deletePic.
								String[] ids = photoIds.split(",");
								for (int i = 0; i < ids.length; i++)
									picDao.executeRaw("delete from t_m_albumpicture where photoId=?", ids[i]);
								toast("刪除成功");
								localQueryAlbums();
							} catch (SQLException e) {
								e.printStackTrace();
								SeuLogUtil.error(e);
							}

						} else {
							String reason = response.getString("reason");
							SeuLogUtil.error(getApplicationContext().getClass().getName(), reason);
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
				}
				super.onSuccess(statusCode, headers, response);
				deleting = false;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 5016 is the request code used by uploadPic.
		if (requestCode == 5016 && resultCode == RESULT_OK) {
			localQueryAlbums();
		}
	}

	/**
	 * Either branch ends in localQueryAlbums, either directly or after the server data is stored.
	 */
	private void initData() {
		// 判断网络状态 若联网 则进入网络接入流程。
		if (NetWorkHelper.isNetworkAvailable(activity)) {
			httpQueryAlbums();
		} else {
			// 没联网 进入本地数据库 查找流程。
			localQueryAlbums();
		}
	}

	/**
	 * 初始化上传信息
	 */
	private void initUpload() {
		// Shows the upload-list icon only if the album has local rows with a state other than 0,
		// the rows that the sync delete in InsertDBTask keeps. SQL errors leave the icon as it
		// was.
		Dao<AlbumPicture, String> picDao;
		try {
			picDao = DBHelper.getInstance(this).getAlbumPictureDao();
			List<AlbumPicture> picList = picDao.queryBuilder().where().ne("state", 0).and().eq("albumId", albumId)
					.query();
			if (picList.size() > 0)
				rightActionBarImageView.setVisibility(View.VISIBLE);
			else
				rightActionBarImageView.setVisibility(View.GONE);
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	/**
	 * 初始化ToolBar
	 */
	private void initToolBar() {
		backImg = (ImageView) findViewById(R.id.title_back);
		title = (TextView) findViewById(R.id.title_name);
		backImg.setOnClickListener(backListener);
		title.setText(groupAlbumName);

		rightActionBarTextView = (TextView) findViewById(R.id.right_text);
		rightActionBarImageView = (ImageView) findViewById(R.id.title_rightTv);
		rightActionBarImageView.setImageResource(R.drawable.upload);

		rightActionBarImageView.setOnClickListener(rightImageListener);
		rightActionBarTextView.setText("管理");
		rightActionBarTextView.setOnClickListener(rightTextListener);
	}

	private View.OnClickListener rightImageListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// 打开上传列表界面
			DialogClusterAlbumUploadListActivity.startActivity(DialogClusterAlbumActivity.this, boxId, albumId);
		}
	};

	private View.OnClickListener rightTextListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Outside edit mode, a menu offers editing the album (item 0) or batch management
			// (item 1). Item 1 turns the right text into cancel and the bottom button into a red
			// delete button, sets isEdit and refreshes the adapter, so every grid is rebound with
			// selection listeners.
			if (!isEdit) {
				AlertDialog.Builder builder = new AlertDialog.Builder(DialogClusterAlbumActivity.this);
				builder.setTitle("操作");
				final String[] operations = new String[] { "编辑相册", "批量管理照片" };
				builder.setSingleChoiceItems(operations, 0, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) { // 编辑相册
							Intent intent = new Intent(DialogClusterAlbumActivity.this, DialogClusterAlbumAddActivity.class);
							intent.putExtra("boxId", boxId);
							intent.putExtra("albumId", albumId);
							startActivity(intent);
						} else if (which == 1) { // 批量管理照片
							rightActionBarTextView.setText("取消");
							uploadPicImageView.setVisibility(View.GONE);
							uploadPicTextView.setText("删除");
							uploadPicTextView.setTextColor(getResources().getColor(R.color.red_tip));
							isEdit = true;
							adapter.notifyDataSetChanged();
						}
						dialog.dismiss();
					}
				});
				builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
				builder.show();
			} else { // 取消操作
				// Leaving edit mode restores the upload button, drops the pending selection, and
				// rebinds the grids with viewer listeners.
				isEdit = false;
				rightActionBarTextView.setText("管理");
				uploadPicImageView.setVisibility(View.VISIBLE);
				uploadPicTextView.setText("上传照片");
				uploadPicTextView.setTextColor(Color.parseColor("#42BFEF"));
				dataPicsSelect.clear();
				adapter.notifyDataSetChanged();

			}

		}
	};

	/**
	 * Requests the album's photos with beginIndex 0 and count 0. Every failure path, whether a
	 * network failure, a result other than "1", a JSON error or a null response, falls back to the
	 * local table, so the list and the refresh indicator still get settled.
	 */
	private void httpQueryAlbums() {
		RequestParams params = new RequestParams();
		params.put("boxId", boxId);
		params.put("albumId", albumId);
		params.put("beginIndex", 0);
		params.put("count", 0);
		SeuHttpClient.getClient().post(Urls.GROUP_QUERY_ALBUM_PHOTO_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				localQueryAlbums();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// Stores the time of the last server reply under a key for this album; onRefresh
				// resets the same key to 0.
				PreferenceUtil.getInstance(getApplicationContext()).saveCacheUser("DIALOG_GROUP_ALBUM_LIST_" + albumId,
						System.currentTimeMillis());
				if (response != null) {
					try {
						boolean result = response.getString("result").equals("1");
						if (result) {
							JSONArray array = response.getJSONArray("data");
							List<AlbumPicture> list = new ArrayList<AlbumPicture>();
							for (int i = 0; i < array.length(); i++) {
								JSONObject item = array.getJSONObject(i);
								AlbumPicture picture = ReflectUtil.fromJsonString(item.toString(), AlbumPicture.class);
								// picContent holds the nested picture object as JSON, or "{}" when
								// there is none.
								picture.setPicContent(picture.getPicture() != null ? ReflectUtil.toJsonString(picture.getPicture()) : "{}");
								picture.setBoxId(boxId);
								picture.setAlbumId(albumId);
								// subCreateTime is derived from createTime by DateUtil.getSubTime
								// and is the value that localQueryAlbums groups the day sections
								// by.
								picture.setSubCreateTime(DateUtil.getSubTime(item.get("createTime").toString()));
								list.add(picture);
							}
							InsertDBTask insertDBTask = new InsertDBTask();
							insertDBTask.execute(list);
						} else {
							SeuLogUtil.error(TAG, response.getString("reason"));
							localQueryAlbums();
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
						localQueryAlbums();
					}
				} else {
					localQueryAlbums();
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	/**
	 * Runs the delete and insert off the UI thread, then onPostExecute rebuilds the list on the
	 * main thread. Errors are logged, and the list is still rebuilt from whatever the table then
	 * holds.
	 */
	class InsertDBTask extends AsyncTask<Object, Integer, Object> {
		@SuppressWarnings("unchecked")
		@Override
		protected Object doInBackground(Object... arg0) {
			List<AlbumPicture> list = (List<AlbumPicture>) arg0[0];
			try {
				// 先删掉本地 state = 0 的记录，因为返回的结果中会有这些记录，防止重复添加
				picDao = DBHelper.getInstance(getApplicationContext()).getAlbumPictureDao();
				picDao.executeRaw("delete from t_m_albumpicture where state=0 and albumId=?", albumId);
				// insertDB relies on picDao having just been assigned above.
				insertDB(list);
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Object result) {
			localQueryAlbums();
			super.onPostExecute(result);
		}
	}

	/**
	 * Writes all pictures in one callBatchTasks batch; createOrUpdate matches on the DAO's String
	 * id, so a picture already stored is updated rather than added again.
	 */
	private void insertDB(final List<AlbumPicture> list) throws Exception {
		picDao.callBatchTasks(() -> {
            for (AlbumPicture picture : list) {
                picDao.createOrUpdate(picture);
            }
            return null;
        });
	}

	/**
	 * First reads the distinct subCreateTime values for the album, newest first, then queries each
	 * day's pictures newest first. For example, with 3 pictures on day T2 and 2 on an earlier day
	 * T1, there are two sections, T2 then T1, and a count of 5. subCreateTime must parse as a
	 * long.
	 */
	private void localQueryAlbums() {
		// Re-evaluates the upload-list icon, since uploads and deletes change the rows with a
		// state other than 0.
		initUpload();
		data.clear();
		try {
			picDao = DBHelper.getInstance(getApplicationContext()).getAlbumPictureDao();
			List<String[]> timeLines = picDao.queryRaw(
					"select subCreateTime from t_m_albumpicture where albumId=? group by subCreateTime order by subCreateTime desc", albumId)
					.getResults();
			int count = 0;
			for (String[] timeLine : timeLines) {
				ClusterAlbum album = new ClusterAlbum();
				album.setDate(DateUtil.convertLongToDateStringDd(Long.parseLong(timeLine[0])));
				List<AlbumPicture> queryBuilder = picDao.queryBuilder().orderBy("createTime", false).where().eq("subCreateTime", (timeLine[0]))
						.and().eq("albumId", albumId).query();
				album.setList(queryBuilder);
				if (queryBuilder.size() > 0)
					count += queryBuilder.size();
				data.add(album);
			}
			// An empty album swaps the loading animation in the empty view for the no-data image.
			if (data.size() == 0) {
				emptyView.setMovieResource(R.drawable.no_data);
			}
			// Keeps the group album's stored photo count equal to the number of local picture
			// rows, passed as a string parameter.
			DBHelper.getInstance(getApplicationContext()).getGroupAlbumDao().executeRaw("update t_m_groupalbum set count=? where albumId=? and boxId=?", "" + count,
					albumId, boxId);
			adapter.notifyDataSetChanged();
			isRefreshing = false;
			mListView.stopRefresh();
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	/**
	 * Each section row gets a new MyGridViewAdapter over that day's pictures, so notifying this
	 * outer adapter is enough to rebind every cell after isEdit changes.
	 */
	class MsgClusterAlbumDetailAdapter extends BaseAdapter {

		private Context ctx;
		private List<ClusterAlbum> data;
		private LayoutInflater inflater;

		public MsgClusterAlbumDetailAdapter(Context context, List<ClusterAlbum> data) {
			this.ctx = context;
			this.data = data;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ClusterAlbum clusterAlbum = (ClusterAlbum) getItem(position);
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_cluster_album_detail, null);
				holder = new ViewHolder();
				holder.dateView = (TextView) convertView.findViewById(R.id.album_date_view);
				holder.albumGridview = (SimpleScrollGridView) convertView.findViewById(R.id.album_gridview);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.dateView.setText(clusterAlbum.getDate());
			holder.albumGridview.setAdapter(new MyGridViewAdapter(ctx, clusterAlbum.getList()));

			return convertView;
		}

		private class ViewHolder {
			TextView dateView;
			SimpleScrollGridView albumGridview;
		}
	}

	/**
	 * Binds one day's pictures into grid cells; the click behaviour depends on isEdit at the
	 * moment the cell is bound.
	 */
	class MyGridViewAdapter extends BaseAdapter {

		private Context ctx;
		private List<AlbumPicture> data;
		private LayoutInflater inflater;

		public MyGridViewAdapter(Context context, List<AlbumPicture> data) {
			this.ctx = context;
			this.data = data;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final AlbumPicture picture = (AlbumPicture) getItem(position);
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_msg_picfile, null);
				holder = new ViewHolder();
				holder.picFileView = (ImageView) convertView.findViewById(R.id.pic_file_icon);
				holder.picSelectView = (ImageView) convertView.findViewById(R.id.pic_select_icon);
				DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
				ViewGroup.LayoutParams layoutParams = holder.picFileView.getLayoutParams();
				// Four cells per row share the screen width minus five 5dp gaps; on a 1080px
				// screen where 5dp is 15px, this gives (1080 - 75) / 4 = 251px square.
				layoutParams.width = (dm.widthPixels - UICommonUtil.dp2px(ctx, 5) * 5) / 4;
				layoutParams.height = (dm.widthPixels - UICommonUtil.dp2px(ctx, 5) * 5) / 4;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			picture.showImage(holder.picFileView, ctx);
			final ImageView picFileView = holder.picFileView;
			final ImageView picSelectView = holder.picSelectView;
			if (isEdit) { // 编辑状态
				holder.picFileView.setOnClickListener(v -> {
                    // Toggling adds the picture to or removes it from dataPicsSelect.
                    // ImageView.setAlpha(int) takes 0 to 255, so 100 dims a selected picture and
                    // 255 restores it.
                    picture.setFileSelect(!picture.isFileSelect());
                    if (picture.isFileSelect()) { // 加入带操作表，显示λ已勾选
                        dataPicsSelect.add(picture);
                        picFileView.setAlpha(100);
                        picSelectView.setVisibility(View.VISIBLE);
                    } else { // 从带操作表中去除，隐藏λ已勾选
                        picFileView.setAlpha(255);
                        picSelectView.setVisibility(View.GONE);
                        dataPicsSelect.remove(picture);
                    }
                });
			} else { // 正常浏览
				// In browse mode a tap opens the picture viewer at this photo's id within the
				// album.
				holder.picFileView.setOnClickListener(v -> {
                    Intent intent = new Intent(DialogClusterAlbumActivity.this, DialogClusterAlbumPictureActivity.class);
                    intent.putExtra("albumId", albumId);
                    intent.putExtra("boxId", boxId);
                    intent.putExtra("currentPhotoId", picture.getPhotoId());
                    startActivity(intent);
                });
			}

			return convertView;
		}

		private class ViewHolder {
			ImageView picFileView; // 正常图片
			ImageView picSelectView;// λ已勾选
		}
	}

	/**
	 * Unregistering here pairs with the register in onResume, so upload events are only handled
	 * while the screen is in front.
	 */
	@Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }
	
	/**
	 * Reloads on every resume, so changes made on the edit, upload or viewer screens show up when
	 * the user comes back.
	 */
	@Override
	public void onResume() {
		super.onResume();
		EventBus.getDefault().register(this);
		initUpload();
		initData();

	}
	
	/**
	 * Delivered on the main thread so the handler can update views; only an event whose payload
	 * reads "upload_success" triggers a reload.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void acceptNetWorkEvent(NetWorkEvent netWorkEvent) {
		Log.e("acceptNetWorkEvent", "上传成功了一个");
		if (netWorkEvent.obj.toString().equals("upload_success")) {
			initUpload();
			localQueryAlbums();
		}
	}

	/**
	 * Empties the list at once, zeroes the cache timestamp for this album, and reloads through the
	 * same path used on resume.
	 */
	@Override
	public void onRefresh() {
		if (!isRefreshing) {
			isRefreshing = true;
			data.clear();
			adapter.notifyDataSetChanged();
			PreferenceUtil.getInstance(this).saveCacheUser("DIALOG_GROUP_ALBUM_LIST_" + albumId, 0L);
			initData();
		}
	}

	/**
	 * Left empty because pull-to-load is disabled in initView.
	 */
	@Override
	public void onLoadMore() {
	}
}
