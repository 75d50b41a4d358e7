/*
 * Shows one group's albums in a pull-to-refresh list; tapping a row either opens the album or,
 * when the caller asked to pick one (type "1"), returns its id and closes. Loading goes to the
 * server when the network is up and to the local table otherwise. A server reply is parsed into
 * GroupAlbum rows, and a background task empties the table and refills it. The failure handler and
 * every branch of the success handler end in localQueryAlbums, which refills the shared data list
 * from the table, clears the refreshing flag and stops the pull animation; onResume and a
 * successful return from the add screen call it too.
 */
package com.minonix.iportal.msg.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.group.GroupAlbum;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.album.DialogClusterAlbumActivity;
import com.minonix.iportal.msg.album.DialogClusterAlbumAddActivity;
import com.minonix.iportal.util.ClusterUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.xlistview.XListView;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群相册列表
 */
public class DialogClusterAlbumListActivity extends SudyActivity implements XListView.IXListViewListener {

	/**
	 * Group id taken from the "boxId" extra; it filters the local query, is sent to the server and
	 * is passed on to the album and add screens.
	 */
	private String boxId;
	private GifMovieView emptyView;
	private XListView listView;
	/**
	 * Same list instance the adapter renders, so it is cleared and refilled in place and never
	 * reassigned; a new list would leave the adapter showing the old one.
	 */
	private List<GroupAlbum> data= new ArrayList<>();
	private Dao<GroupAlbum, String> albumDao;
	private long ownerId;
	private GroupAlbumAdapter adapter;
	/**
	 * Replaced in onCreate by the intent's "type" extra; item clicks act only when it equals "0"
	 * (open) or "1" (pick).
	 */
	private String type = "0";// 0 查看     1选取

	/**
	 * 是否在刷新
	 */
	private boolean isRefreshing = false;

	@Override
	protected void setRootView() {
		super.setRootView();
		setContentView(R.layout.activity_dialog_group_album_list);
	}

	@Override
	protected void initWidght() {
		super.initWidght();
		setTitleBack(true,R.drawable.nav_back_white);
		setTitleName("群相册");
		setTitleNameColor(ContextCompat.getColor(this,R.color.white));
		setToolBarColor(R.color.primaryColor);
		// Only group managers or the master see the add button. initWidght runs inside
		// super.onCreate, before onCreate reads the extras, so the group is read here.
		boxId = getIntent().getStringExtra("boxId");
		if(ClusterUtil.checkClusterManagerOrMaster(this,boxId)){
			showTitleRes(R.id.add_big);
		}
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if (item.getItemId() == R.id.add_big) {
			Intent intent = new Intent(this, DialogClusterAlbumAddActivity.class);
			intent.putExtra("boxId", boxId);
			intent.putExtra("albumId", "0");
			// Request code 5014 is matched in onActivityResult, where RESULT_OK reloads the list
			// from the local table.
			this.startActivityForResult(intent, 5014);
		}

		return super.onMenuItemClick(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Records an analytics event each time the screen is created.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("className", "DialogClusterAlbumListActivity");
		map.put("eventId", "clusterAlbum");
		map.put("value", "群相册列表界面");
		MobclickAgent.onEventObject(this, "clusterAlbum", map);

		Intent intent = this.getIntent();
		boxId = intent.getStringExtra("boxId");
		type = intent.getStringExtra("type");

		ownerId = SeuMobileUtil.getCurrentUserId();

		listView = (XListView) this.findViewById(R.id.group_album_listview);

		adapter = new GroupAlbumAdapter(getApplicationContext(),data);
		listView.setAdapter(adapter);
		// Load-more is off because one request returns the whole album list, which is why
		// onLoadMore is empty.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
		listView.setOnItemClickListener((AdapterView.OnItemClickListener) (parent, itemView, position, id) -> {
			if(type.equals("0")) {// 查看
				Intent albumIntent = new Intent(DialogClusterAlbumListActivity.this, DialogClusterAlbumActivity.class);
				albumIntent.putExtra("boxId", boxId);
				// Positions are offset by one for the list's header row, so position 1 maps to
				// data index 0.
				albumIntent.putExtra("albumId", data.get(position - 1).getAlbumId());

				startActivity(albumIntent);

				GroupAlbum album = data.get(position - 1);
				// Clearing hasNew and saving it hides the new-content badge, since the adapter
				// shows tipView only when hasNew is not 0.
				album.setHasNew(0);
				try {
					DBHelper.getInstance(activity).getGroupAlbumDao().createOrUpdate(album);
				} catch (SQLException e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
			}else if(type.equals("1")){// 选取
				// Pick mode sends the chosen album id back to the caller with RESULT_OK and closes
				// this screen.
				Intent intent1 = new Intent();
				intent1.putExtra("albumId", data.get(position-1).getAlbumId());
				setResult(RESULT_OK, intent1);
				finish();
			}
		});
		
		// The empty view shows the loading animation until localQueryAlbums finds no rows and
		// swaps in the no-data image.
		emptyView = SeuUtil.setListEmptyView(this, listView,R.drawable.iportal_loading);
		
		// 开始在后台刷新
		initData();
	}
	
	private void initData() {
		PreferenceUtil.getInstance(this).queryCacheUserLong("DIALOG_GROUP_ALBUM_LIST");
		// With no network the request is skipped and only the cached table is shown.
		if (NetWorkHelper.isNetworkAvailable(activity)) {
			this.httpQueryAlbums();
		} else {
			this.localQueryAlbums();
		}
	}
	
	@Override
	public void onBackPressed() {
		exitActivity();
	}
	
	private void exitActivity() {
		this.finish();
	}
	
	private void httpQueryAlbums() {
		RequestParams params = new RequestParams();
		params.put("boxId", boxId);

		SeuHttpClient.getClient().post(Urls.GROUP_QUERY_ALBUM_URL, params,
				new SudyJsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						DialogClusterAlbumListActivity.this.localQueryAlbums();
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						// The timestamp is saved on every success callback, including replies
						// whose result is not "1"; onRefresh resets it to 0.
						PreferenceUtil.getInstance(DialogClusterAlbumListActivity.this)
						.saveCacheUser("DIALOG_GROUP_ALBUM_LIST", System.currentTimeMillis());
						if(response != null){
							try {
								String result = response.getString("result");
								// Only result "1" is treated as success. Any other value reloads
								// the cached table, which stops the refresh, and logs the server
								// reason.
								if(result.equals("1")){
									JSONArray array = response.getJSONArray("data");
									GroupAlbum messageListReceive;
									List<GroupAlbum> dataReceive = new ArrayList<GroupAlbum>();
									for(int i=0; i<array.length(); i++){
										messageListReceive = ReflectUtil.fromJsonString(array.getJSONObject(i).toString(),
												GroupAlbum.class);
										// The cover picture is stored as a JSON string in
										// picContent, or "{}" when the album has none.
										messageListReceive.setPicContent(messageListReceive.getCoverPicture() != null ? ReflectUtil.toJsonString(messageListReceive.getCoverPicture()) : "{}");
										// Each row is stamped with this group's id so the boxId
										// filter in localQueryAlbums finds it again.
										messageListReceive.setBoxId(boxId);
										dataReceive.add(messageListReceive);;
									}
									
									// The database work runs off the main thread, and the list is
									// reloaded only after the task finishes.
									new InsertDBTask().execute(dataReceive);
								} else {
									// 失败
									DialogClusterAlbumListActivity.this.localQueryAlbums();
									SeuLogUtil.error(TAG, response.getString("reason"));
								}
								
							} catch (JSONException e) {
								SeuLogUtil.error(e);
								DialogClusterAlbumListActivity.this.localQueryAlbums();
							}
						} else {
							DialogClusterAlbumListActivity.this.localQueryAlbums();
						}

						super.onSuccess(statusCode, headers, response);
					}
					
				});
	}
	
	/**
	 * Replaces the table contents: the raw delete has no where clause, so rows of every group are
	 * removed before this reply's albums are inserted.
	 */
	class InsertDBTask extends AsyncTask<Object, Integer, Object> {

		@SuppressWarnings("unchecked")
		@Override
		protected Object doInBackground(Object... params) {
			List<GroupAlbum> data = (List<GroupAlbum>) params[0];
			try {
				// albumDao is set here before insertDB runs, because insertDB uses the field
				// rather than looking the DAO up itself.
				albumDao = DBHelper
						.getInstance(getApplicationContext())
						.getGroupAlbumDao();
				albumDao.executeRaw("delete from t_m_groupalbum ");
				DialogClusterAlbumListActivity.this.insertDB(data);
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			return null;
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Object data) {
			// Runs on the main thread after the insert, even when it failed, so the list is
			// rebuilt from whatever the table now holds.
			DialogClusterAlbumListActivity.this.localQueryAlbums();
			super.onPostExecute(data);
		}

	}
	
	/**
	 * ORMLite runs the whole loop as one batch; createOrUpdate inserts new album ids and
	 * overwrites existing ones.
	 */
	private void insertDB(final List<GroupAlbum> data) throws Exception {
		albumDao.callBatchTasks(() -> {
            for (GroupAlbum album : data) {
				albumDao.createOrUpdate(album);
			}
            
            return null;
        });
	}
	
	
	private void localQueryAlbums() {
		data.clear();
		try {
			albumDao = DBHelper.getInstance(getApplicationContext())
					.getGroupAlbumDao();
			QueryBuilder<GroupAlbum, String> queryBuilder = albumDao
					.queryBuilder();
			// Newest albums first: createTime is sorted in descending order.
			queryBuilder.orderBy("createTime", false);
			// the albums of this group only (the table may hold another group's)
			queryBuilder.where().eq("boxId", boxId);

			List<GroupAlbum> deleteData = queryBuilder.query();
			this.data.addAll(deleteData);
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}

		// Nothing is done for a non-empty result because the list hides its empty view while the
		// adapter has rows.
		if (this.data.size() == 0) {
			emptyView.setMovieResource(R.drawable.no_data);
		}

		adapter.notifyDataSetChanged();

		// Clearing the flag here lets the next pull start a refresh, because onRefresh ignores
		// pulls while it is set.
		isRefreshing = false;
		listView.stopRefresh();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs right after onCreate as well, so cached rows appear while the network request is
		// still pending.
		this.localQueryAlbums();
	}
	
	/**
	 * Renders the same list the activity fills; rows show the subject, the photo count, the new
	 * badge and the cover.
	 */
	class GroupAlbumAdapter extends BaseAdapter {
		private List<GroupAlbum> data;
		private Context context;
		private LayoutInflater mInflater;

        public GroupAlbumAdapter(Context context, List<GroupAlbum> data) {
			this.data = data;
			this.context = context;

			mInflater = LayoutInflater.from(context);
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
			ViewHolder holder;
			GroupAlbum album = data.get(position);

			// Views are looked up once per inflated row and kept in the holder, which setTag
			// stores for reuse.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mInflater.inflate(
						R.layout.item_dialog_group_album_list, null);
				holder.iconView = convertView
						.findViewById(R.id.item_group_album_icon);
				holder.nameView = convertView
						.findViewById(R.id.item_group_album_name);
				holder.countView = convertView
						.findViewById(R.id.item_group_album_count);
				holder.tipView = convertView
						.findViewById(R.id.item_group_album_has);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.nameView.setText(album.getSubject());
			holder.countView.setText(album.getCount()+"张");
			if (album.getHasNew() == 0) {
				holder.tipView.setVisibility(View.GONE);
			} else {
				holder.tipView.setVisibility(View.VISIBLE);
			}
			// The album loads its own cover image into the icon view.
			album.showImage(holder.iconView,context);

			convertView.setTag(holder);
			return convertView;
		}

		class ViewHolder {
			ImageView iconView;
			TextView nameView;
			TextView countView;
			TextView tipView;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a finished add screen (request 5014, RESULT_OK) triggers a reload; other results
		// are ignored.
		if(requestCode==5014&&resultCode== RESULT_OK){
			//返回，刷新
			localQueryAlbums();
		}
	}

	@Override
	public void onRefresh() {
		// A pull that arrives while a refresh is running is ignored; localQueryAlbums clears the
		// flag.
		if (!isRefreshing) {
			isRefreshing = true;
			// The list is emptied before loading so stale rows don't stay visible during the
			// request.
			data.clear();
			adapter.notifyDataSetChanged();
			
			// Resetting the saved timestamp to 0 marks the cache as expired before reloading.
			PreferenceUtil.getInstance(this).saveCacheUser("DIALOG_GROUP_ALBUM_LIST", 0L);
			this.initData();
		}
	}

	@Override
	public void onLoadMore() {
	}
	
}
