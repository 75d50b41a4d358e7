/*
 * Lets the user pick a friend or a group as the target for a referenced chat message by searching
 * local records. Each text change runs initData, which rebuilds the shared friendClusterList from
 * a friend query followed by a group query and merges avatar data into map. The adapter then
 * renders friends and groups from that same list. Tapping a row opens the person or group
 * conversation screen and passes along refChat, which onCreate reads from the intent extras.
 */
package com.minonix.iportal.msg.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.cluster.Cluster;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.CircleImageView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择引用会话页面
 * 
 */
@SuppressLint("UseSparseArrays")
public class DialogRefSearchActivity extends SudyActivity {
	private EditText searchEditText;
	private ListView searchListView;
	/**
	 * Mixed list of Friend and Cluster objects, with friends before groups. The adapter holds this
	 * same instance, so initData must change it in place rather than replace it.
	 */
	private List<Object> friendClusterList = new ArrayList<Object>();
	private FriendClusterSearchAdapter msgFriendsSearchAdapter;
	private DBHelper dbHelper;
	private Dao<Friend, Long> friendDao;
	private Dao<Cluster, String> clusterDao;
	private ImageView backView;
	private TextView emptyView;
	private LinearLayout clearsell;
	/**
	 * Avatar lookup results keyed by friend user id; each search adds entries and initData removes
	 * none, so it grows over the screen's life.
	 */
	private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();
	private Chat refChat;

	/**
	 * Creates the helper on first use and reuses it afterwards.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_friend_search);
		SeuUtil.hideActionBar(this);
		searchEditText = (EditText) findViewById(R.id.search_editText);
		searchListView = (ListView) findViewById(R.id.friend_search_listview);
		msgFriendsSearchAdapter =new FriendClusterSearchAdapter(this,friendClusterList);
		searchListView.setAdapter(msgFriendsSearchAdapter);
		backView=(ImageView) findViewById(R.id.cancel_search_img);
		backView.setOnClickListener((view) -> this.finish());

		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear control reacts to any text, but the search uses the trimmed text, so
				// whitespace-only input shows the control while counting as an empty query.
				if (s.toString().length() > 0) {
					clearsell.setVisibility(View.VISIBLE);
				} else {
					clearsell.setVisibility(View.GONE);
				}
				initData(searchEditText.getText().toString().trim());
				msgFriendsSearchAdapter.notifyDataSetChanged();
			}
		});

		searchListView.setOnItemClickListener((parent, view, position, id) -> {
			Object obj = friendClusterList.get(position);
			// The current user is sent with a u: prefix for both kinds of target; a friend target
			// gets u: plus its user id, and a group target gets b: plus its box id.
			String userId = (SeuMobileUtil.getCurrentUserId())+ "";
			if (obj instanceof Friend) {
				Friend friend = (Friend) obj;
				Intent intent = new Intent(DialogRefSearchActivity.this,
						DialogPersonActivity.class);
				intent.putExtra("userId", "u:" + userId);
				intent.putExtra("targetId", "u:" + friend.getUserId());
				intent.putExtra("targetName", friend.getUserName());
				intent.putExtra("refChat", refChat);
				startActivity(intent);
			} else if (obj instanceof Cluster) {
				Cluster cluster = (Cluster) obj;
				Intent intent = new Intent(DialogRefSearchActivity.this,
						DialogClusterActivity.class);
				intent.putExtra("userId", "u:" + userId);
				intent.putExtra("targetId", "b:" + cluster.getBoxId());
				intent.putExtra("targetName", cluster.getGroupName());
				intent.putExtra("refChat", refChat);
				startActivity(intent);
			}

		});
		emptyView = (TextView) findViewById(R.id.empty_friend_search);
		emptyView.setOnClickListener((view) -> this.finish());
		clearsell = (LinearLayout) findViewById(R.id.clear_sc);
		clearsell.setOnClickListener(clearListener);
		clearsell.setVisibility(View.GONE);
		SeuUtil.setListEmptyView(getApplicationContext(),
				searchListView, R.drawable.no_person);
		refChat = (Chat)this.getIntent().getExtras().get("refChat");
		
	}

	private void initData(String query) {
		friendClusterList.clear();
		// An empty query shows the empty view without touching the database.
		if (query.equals("")) {
			searchListView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			try {
				dbHelper = getHelper();
				friendDao = dbHelper.getFriendDao();
				// Each column is matched by substring, so the query ab matches any value
				// containing ab, such as cab; a friend matching any of the four columns is
				// returned.
				List<Friend> friendList = friendDao
						.queryBuilder()
						.where()
						.like("userName", "%" + query + "%")
						.or()
						.like("pinyin", "%" + query + "%")
						.or()
						.like("loginName", "%" + query + "%")
						.or()
						.like("remark", "%" + query + "%")
						.query();
				if (friendList != null && friendList.size() > 0) {
					friendClusterList.addAll(friendList);
					// 再次查询最新头像信息
					String[] uids = new String[friendList.size()];
					for (int i=0;i<friendList.size();i++) {
						uids[i] = friendList.get(i).getUserId() + "";
					}
					map.putAll(ShowHeadUtil.getInstance(getApplicationContext()).queryShowHeadResult(uids));
				}
				clusterDao = dbHelper.getClusterDao();
				// Groups are matched on their name only.
				List<Cluster> clusterList = clusterDao.queryBuilder().where()
						.like("groupName", "%" + query + "%").query();
				if (clusterList != null && clusterList.size() > 0) {
					friendClusterList.addAll(clusterList);
				}

				// With no matches the empty view is shown, while the list stays visible but has no
				// rows.
				if (friendClusterList.size() > 0) {
					searchListView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					emptyView.setVisibility(View.VISIBLE);
				}
			} catch (SQLException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		}

	}
	
	/**
	 * Renders friends and groups with one row layout; getView reads friendClusterList, which is
	 * the same list passed in as data.
	 */
	public class FriendClusterSearchAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		// 数据源
		private List<Object> data;
		private Context ctx;

		public FriendClusterSearchAdapter(Context ctx, List<Object> data) {
			this.ctx = ctx;
			this.data = data;
			inflater = LayoutInflater.from(ctx);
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
			// Row ids are just positions.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object obj = friendClusterList.get(position);
			Friend friend = null;
			Cluster cluster = null;
			if (obj instanceof Friend) {
				friend = (Friend) obj;
			} else if (obj instanceof Cluster) {
				cluster = (Cluster) obj;
			}

			ViewHolder holder = null;
			// A new row inflates the layout and fills a holder; a recycled row reuses the holder
			// from its tag, which is set at the end of every getView.
			if (convertView == null) {
				// 加载自定义布局
				convertView = inflater.inflate(
						R.layout.item_msg_friendmanage, null);
				holder = new ViewHolder();
				holder.selectButton = (ImageView) convertView
						.findViewById(R.id.selectButton);
				holder.friendClusterImg = (CircleImageView) convertView
						.findViewById(R.id.friend_img);
				holder.friendClusterName = (TextView) convertView
						.findViewById(R.id.friend_name);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The selection button in the shared layout is hidden for every row here.
			holder.selectButton.setVisibility(View.GONE);
			if (friend != null) {
				// A friend's remark takes priority over the user name.
				if (friend.getRemark() != null
						&& !friend.getRemark().equals("")) {
					holder.friendClusterName.setText(friend.getRemark());
				} else {
					if (friend.getUserName() != null
							&& !friend.getUserName().equals("")) {
						holder.friendClusterName.setText(friend.getUserName());
					}
				}

				// The avatar result cached by initData is passed along with the user id.
				ShowHeadUtil.getInstance(ctx).showListHead(
						map.get(friend.getUserId()), holder.friendClusterImg,
						friend.getUserId());

			} else if (cluster != null) {
				holder.friendClusterName.setText(cluster.getGroupName());
				// Group icons are requested from the message box URL with type=icon and the
				// group's box id.
				ImageUtil.showNetWorkRoundImage(Urls.GET_MESSAGE_BOX_URL
						+ "?" + "type=icon" + "&" + "boxId="
						+ cluster.getBoxId(), holder.friendClusterImg);
			}
			convertView.setTag(holder);
			return convertView;
		}

		// 列表项视图缓存
		private class ViewHolder {
			CircleImageView friendClusterImg;
			// 姓名
			TextView friendClusterName;
			// 选中的按钮
			ImageView selectButton;
		}
	}
	
	private View.OnClickListener clearListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Setting empty text triggers afterTextChanged, which hides this control and clears
            // the results through initData.
            searchEditText.setText("");
        }
    };
}
