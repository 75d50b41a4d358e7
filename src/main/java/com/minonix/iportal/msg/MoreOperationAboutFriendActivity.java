/*
 * Shows a "more" screen for one friend of the current user, with the friend's remark, group and a
 * delete action. onCreate reads the friend's user id from the launching intent. onResume then
 * polls every 500 ms until FriendUtil.initDone is true and calls initData to load the Friend row
 * and its Group from the local database. A FriendInitCompleteEvent with msg "1" triggers the same
 * lookup. Remark and group edits go through child screens with request codes 3003 and 3007. Group
 * moves and deletes are sent to the server first, and the local friend table and labels change
 * only after a "1" result.
 */
package com.minonix.iportal.msg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.event.FriendInitCompleteEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.friend.MsgGroupManageActivity;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.FriendUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import cz.msebera.android.httpclient.Header;

import java.sql.SQLException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreOperationAboutFriendActivity extends SudyActivity {

	private ImageView centerImageView;
	private ImageView backImg;
	private TextView title;
	/**
	 * User id of the friend, from the "userId" extra; stays 0 when the extra is absent. With myId
	 * it selects the Friend row.
	 */
	private long contaterId;
	/**
	 * Null until initData or the init event loads it; every listener and callback that uses it
	 * checks for null first, except the success handlers, which only run after a request built
	 * from it.
	 */
	Friend friend;
	Group group;

	private TextView remarkTextview;
	private LinearLayout remarkLayout;

	private LinearLayout groupLayout;
	private TextView groupTextView;

	private TextView deleteFriendTextView;
	private ProgressDialog progressDialog;
	private String fromActivity;
	private long groupId;// 为 -10 时表示该好友在黑名单中
	private long myId;
	private DBHelper dbHelper = null;
	/**
	 * Group name returned by the group picker; shown only after the server confirms the move.
	 */
	String groupName;
	private boolean isChangeRemark = false;// 是否修改了备注

	private ImageView markArrow;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_function_friendmange);

		// 以下代码设置标题栏
		backImg = (ImageView) this.findViewById(R.id.title_back);
		title = (TextView) this.findViewById(R.id.title_name);
		backImg.setOnClickListener(backListener);
		title.setText("更多");

		centerImageView = (ImageView) findViewById(R.id.title_actionbar_icon_base);
		// Loading GIF in the title bar, hidden once friend data is initialised.
		Glide.with(this).asGif().load(R.drawable.bar_loading).into(centerImageView);

		if (FriendUtil.initDone) {
			centerImageView.setVisibility(View.GONE);
		}

		myId = SeuMobileUtil.getCurrentUserId();

		markArrow = (ImageView) findViewById(R.id.mark_arrow_imageview);

		remarkTextview = (TextView) findViewById(R.id.remark_textview);
		remarkLayout = (LinearLayout) findViewById(R.id.remark_layout);
		remarkLayout.setOnClickListener(changeRemarkLisener);

		groupTextView = (TextView) findViewById(R.id.group_textview);
		groupLayout = (LinearLayout) findViewById(R.id.group_layout);
		groupLayout.setOnClickListener(changeGroupLisener);

		deleteFriendTextView = (TextView) findViewById(R.id.delete_friend);

		centerImageView.setVisibility(View.GONE);

		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				if (bundle.get("userId") != null) {
					// toString().trim() accepts the extra whether it was put as a number or a
					// string; a non-numeric value throws NumberFormatException here.
					contaterId = Long.parseLong(bundle.get("userId").toString().trim());
				}
				if (bundle.get("fromActivity") != null) {
					fromActivity = bundle.get("fromActivity").toString();
				}
			}
		}
	}

	/**
	 * Looks up the friend by (userId, ownerId). If no row matches, it returns a "notFriend" result
	 * to the caller and closes. Otherwise it fills the remark and group labels and only then
	 * enables the delete button, so delete does nothing before data is loaded.
	 */
	final void initData() {
		try {
			friend = getHelper().getFriendDao().queryBuilder().where().eq("userId", contaterId).and().eq("ownerId", myId).queryForFirst();

			if (friend == null) {
				Intent i = new Intent();
				i.putExtra("notFriend", true);
				toast("你们已经不是好友了");
				setResult(Activity.RESULT_OK, i);
				finish();
				return;
			}
			groupId = friend.getGroupId();
			// -10 marks a blacklisted friend; the arrow is hidden because changeRemarkLisener
			// refuses remark edits for that group.
			if (groupId == -10) {
				markArrow.setVisibility(View.INVISIBLE);
			} else {
				markArrow.setVisibility(View.VISIBLE);
			}
			remarkTextview.setText(friend.getRemark().trim());
			deleteFriendTextView.setOnClickListener(deleteListener);
			// Separate try so a failed group lookup still leaves the remark and delete button set
			// up.
			try {
				group = getHelper().getGroupDao().queryForId(friend.getGroupId());
				if (group != null) {
					groupTextView.setText(group.getName());
				}
			} catch (SQLException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}

		} catch (SQLException e1) {
			e1.printStackTrace();
			SeuLogUtil.error(e1);
		}

	}

	/**
	 * Creates the DBHelper on first use and reuses it afterwards.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(MoreOperationAboutFriendActivity.this);
		}
		return dbHelper;
	}

	/**
	 * 修改别名和修改组后的回调
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled child screen changes nothing.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		// Remark editor result: only the label is updated here, and isChangeRemark makes
		// exitActivity report RESULT_OK.
		if (requestCode == 3003 && data != null) {
			String remark = data.getStringExtra("remark");
			remarkTextview.setText(remark);
			isChangeRemark = true;
		}
		if (requestCode == 3007) {
			long userId;
			// Without a loaded friend there is no user id to send, so the picker result is
			// dropped.
			if (friend != null) {
				userId = friend.getUserId();
			} else {
				return;
			}
			if (userId != 0) {
				// Local groupId (the target group) shadows the field; it stays 0 if the picker
				// returned no "groupId".
				long groupId = 0;
				if (data != null && data.getExtras() != null) {
					if (data.getExtras().get("groupId") != null) {
						groupId = Long.parseLong(data.getExtras().get("groupId").toString());
					}
					if (data.getExtras().get("groupName") != null) {
						groupName = data.getExtras().get("groupName").toString();
						groupId = Long.parseLong(data.getExtras().get("groupId").toString());
					}

				}

				if (!isFinishing()) {
					progressDialog = CommonProgressDialog.createCommonProgressDialog(MoreOperationAboutFriendActivity.this, progressDialog, getResources().getString(R.string.tip_move_group_ing));
				}
				// The field this.groupId is the friend's current group and picks the endpoint.
				// Example: current -10, picker returns 5, so moveGroupFromBlackListNet(userId, 5)
				// is called; current 2 goes to moveGroupFromNet instead.
				if (this.groupId == -10) {
					// 从黑名单修改分组走这个接口
					moveGroupFromBlackListNet(userId + "", groupId);
				} else {
					moveGroupFromNet(userId + "", groupId);
				}
			}
		}
	}

	/**
	 * 发送网络请求将这个联系人从黑名单移动到指定的分组
	 * 
	 * @param userId
	 *            联系人id
	 * @param newGroupId
	 *            新的组的id
	 */
	private void moveGroupFromBlackListNet(String userId, final long newGroupId) {
		// Sends groupId and userId as plain form params. On result "1" the server returns a new
		// friendId, and the local row's primary key and group are both replaced. The progress
		// dialog is dismissed on success and on failure.
		RequestParams para = new RequestParams();
		String url = Urls.Move_Friend_From_Blacklist;
		para.put("groupId", newGroupId);
		para.put("userId", userId);
		para.setNeedLogin(true);
		SeuHttpClient.getClient().post(url, para, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
				super.onFailure(statusCode, headers, throwable, response);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				if (response != null) {
					try {
						String result = response.getString("result");
						if (result.equals("1")) {
							// 执行数据库操作，即修改组的id，从黑名单移到某个分组
							toast(getResources().getString(R.string.tip_move_group_ed));
							String newFriendId = response.getJSONObject("data").getString("friendId");
							try {
								// 好友记录的id和组id都要修改
								getHelper().getFriendDao().
										executeRaw("update t_m_friend set id=?, groupId=? where id=?", newFriendId, newGroupId + "", friend.getId() + "");
								groupTextView.setText(groupName);
								groupId = newGroupId;
								if (groupId == -10) {
									markArrow.setVisibility(View.INVISIBLE);
								} else {
									markArrow.setVisibility(View.VISIBLE);
								}
								// Reloads by the new id so later actions, such as delete by
								// friend.getId(), use the changed row.
								friend = getHelper().getFriendDao().queryForId(Long.parseLong(newFriendId));
							} catch (SQLException e) {
								e.printStackTrace();
								SeuLogUtil.error(e);
							}
						} else {
							// 以 "1" 开头的 reason 不记录
							if (!response.getString("reason").startsWith("1")) {
								SeuLogUtil.error(TAG, response.getString("reason"));
							}
						}
					} catch (JSONException e) {
						// 这里异常了一般就是json返回数据异常了
						SeuLogUtil.error(e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}

		});
	}

	/**
	 * 发送网络请求删除这个好友
	 * 
	 * @param userId
	 *            联系人id，多个的话，用逗号串起来
	 * @param groupId
	 *            所在组的id
	 */
	private void deleteDataFromNet(String userId, long groupId) {

		RequestParams para = new RequestParams();
		// Builds {"groupId": g, "userId": [...]} by splitting the comma list; e.g. "12,34" gives
		// ["12","34"], and a single id gives a one-item array.
		JSONObject json = new JSONObject();
		JSONArray array = new JSONArray();
		try {
			json.put("groupId", groupId);
			String[] ids = userId.split(",");
			for (String id : ids) {
				array.put(id);
			}
			json.put("userId", array);
		} catch (JSONException e1) {
			e1.printStackTrace();
			SeuLogUtil.error(e1);
		}

		// The whole JSON object travels as the single "friendDelete" param.
		para.put("friendDelete", json);
		para.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.DeleteFriend_URL, para, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
				super.onFailure(statusCode, headers, throwable, response);

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// On result "1" the local row is deleted by its primary key; the screen stays open
				// and no result is set for the caller.
				if (response != null) {
					try {
						String result = response.getString("result");
						if (result.equals("1")) {

							// 执行数据库操作，即从本地删除该好友
							toast(getResources().getString(R.string.tip_delete_friend_ed));
							try {
								getHelper().getFriendDao().
										executeRaw("delete from t_m_friend where id=?", String.valueOf(friend.getId()));
							} catch (SQLException e) {
								e.printStackTrace();
								SeuLogUtil.error(e);
							}
						} else {
							SeuLogUtil.error(TAG, response.getString("reason"));
						}
					} catch (JSONException e) {
						// 这里异常了一般就是json返回数据异常了
						SeuLogUtil.error(e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}

		});
	}

	/**
	 * 发送网络请求将这个联系人移动到指定的分组
	 * 
	 * @param userId
	 *            联系人id，多个的话，用逗号串起来
	 * @param newGroupId
	 *            新的组的id
	 */
	private void moveGroupFromNet(String userId, final long newGroupId) {

		RequestParams para = new RequestParams();
		// Same JSON shape as deleteDataFromNet, but with the target group and sent under
		// "friendMove".
		JSONObject json = new JSONObject();
		JSONArray array = new JSONArray();
		try {
			json.put("groupId", newGroupId);
			String[] ids = userId.split(",");
			for (String id : ids) {
				array.put(id);
			}
			json.put("userId", array);
		} catch (JSONException e1) {
			e1.printStackTrace();
			SeuLogUtil.error(e1);
		}

		para.put("friendMove", json);
		para.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.MoveFriend_URL, para, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
				super.onFailure(statusCode, headers, throwable, response);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				if (response != null) {
					try {
						String result = response.getString("result");
						if (result.equals("1")) {
							toast(getResources().getString(R.string.tip_move_group_ed));

							// 执行数据库操作，即修改组的id
							friend.setGroupId(newGroupId);
							try {
								getHelper().getFriendDao().createOrUpdate(friend);
								groupTextView.setText(groupName);
								// Keeping the field in step matters: it decides which endpoint the
								// next group change uses and whether remark edits are allowed.
								groupId = newGroupId;
								if (groupId == -10) {
									markArrow.setVisibility(View.INVISIBLE);
								} else {
									markArrow.setVisibility(View.VISIBLE);
								}
							} catch (SQLException e) {
								e.printStackTrace();
								SeuLogUtil.error(e);
							}
						} else {
							SeuLogUtil.error(TAG, response.getString("reason"));
						}
					} catch (JSONException e) {
						// 这里异常了一般就是json返回数据异常了
						SeuLogUtil.error(e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}

		});
	}

	/**
	 * RESULT_OK is set only after a remark change; group moves and deletes do not set a result
	 * here.
	 */
	public void exitActivity() {
		if (isChangeRemark) {
			setResult(RESULT_OK);
		}
		finish();

	}

	@Override
	public void onBackPressed() {
		exitActivity();
		super.onBackPressed();
	}

	private View.OnClickListener changeRemarkLisener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Blacklist check comes before the null check, so a blacklisted friend always gets the
			// message.
			if (groupId == -10) {
				toast("黑名单人员无法修改别名！");
				return;
			}

			if (friend == null) {
				return;
			}

			Intent intent = new Intent(getApplicationContext(), ContactMarkEditActivity.class);
			intent.putExtra("remark", remarkTextview.getText().toString().trim());
			// Passes the Friend row id, not the friend's user id, under the "userId" key.
			intent.putExtra("userId", friend.getId());
			startActivityForResult(intent, 3003);
		}
	};

	private View.OnClickListener changeGroupLisener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getApplicationContext(), MsgGroupManageActivity.class);
			// Sends the current group so the picker knows where the friend is now.
			intent.putExtra("groupId", groupId);
			startActivityForResult(intent, 3007);
		}
	};

	private View.OnClickListener deleteListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// The delete request is sent only after the user confirms.
			AlertDialogUtil.confirm(activity, new AlertDialogConfirmListener() {
				@Override
				public void onConfirm() {
					if (friend == null) {
						return;
					}
					// Uses the group stored on the Friend record, which matches the groupId field
					// after either kind of move.
					deleteDataFromNet(friend.getUserId() + "", friend.getGroupId());
				}
			}, getResources().getString(R.string.tip_delete_friend_before));
		}
	};

	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};

	Handler handler = new Handler();

	@Override
	protected void onResume() {
		super.onResume();

		// Registered here and unregistered in onPause, so init events arrive only while the screen
		// is in the foreground.
		EventBus.getDefault().register(this);

		// Reposts itself every 500 ms until FriendUtil.initDone is true, then runs initData once
		// on the UI thread.
		final Runnable r = new Runnable() {
			public void run() {
				if (FriendUtil.initDone) {
					runOnUiThread(() -> {
						// 初始化
						initData();
					});
				} else {
					handler.postDelayed(this, 500);
				}
			}
		};

		handler.postDelayed(r, 500);

	}

	@Override
	protected void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

	@Subscribe
	public void FriendInitCompleteEvent(FriendInitCompleteEvent event) {
		// Any msg other than "1" is ignored. An already loaded friend is reused rather than
		// queried again.
		if (event.msg.equals("1")) {
			try {
				if (friend == null) {
					friend = getHelper().getFriendDao().queryBuilder().where().eq("userId", contaterId).and().eq("ownerId", myId).queryForFirst();
				}
				if (friend == null) {
					Intent i = new Intent();
					i.putExtra("notFriend", true);
					toast("你们已经不是好友了");
					setResult(Activity.RESULT_OK, i);
					finish();
					return;
				} else {
					group = getHelper().getGroupDao().queryForId(friend.getGroupId());
				}
			} catch (SQLException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			// A missing group is treated like a missing friend. That includes a SQLException that
			// left group unset, so the screen closes with "notFriend".
			if (group == null) {
				Intent i = new Intent();
				i.putExtra("notFriend", true);
				toast("你们已经不是好友了");
				setResult(Activity.RESULT_OK, i);
				finish();
				return;
			}
			groupTextView.setText(group.getName());
		}
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the static init flag so that onRestoreInstanceState can restore
		// FriendUtil.initDone and hide the loading icon after the activity is recreated.
		outState.putBoolean("initDone", FriendUtil.initDone);

	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		FriendUtil.initDone = savedInstanceState.getBoolean("initDone");
		if (FriendUtil.initDone) {
			centerImageView.setVisibility(View.GONE);
		}
	}
}
