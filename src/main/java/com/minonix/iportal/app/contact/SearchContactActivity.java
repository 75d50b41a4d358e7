/*
 * Shows a searchable contact list backed by the local database, with an optional server-side
 * search. On creation a worker thread reads users (all of them, or one department and the
 * departments whose path contains it) into tmpUsers and searchUsers. It also adds each name,
 * together with phone and login strings, to the shared SearchHelper index, keyed by the user's
 * position in that list. Typing runs handleSearch; the listener callback then stores hit indexes
 * and highlight data, which the adapter maps back into searchUsers. A remote search replaces
 * searchUsers with the server's result until the next edit copies tmpUsers back. Rows can also add
 * a favorite contact or check or add a friend through HTTP calls.
 */
package com.minonix.iportal.app.contact;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.contact.ContactItem;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.mine.CallMsgPopupWindow;
import com.minonix.iportal.msg.ContactUserDetailActivity;
import com.minonix.iportal.msg.friend.MsgFriendsAddConfirmActivity;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.MyAzView;
import com.minonix.iportal.view.SkinCornerTextView;
import com.umeng.analytics.MobclickAgent;
import com.zbiti.ec4.util.SearchHelper;

import cz.msebera.android.httpclient.Header;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchContactActivity extends SudyActivity {

	/**
	 * Starts the server-side search when tapped; hidden when Urls.NeedMsg is 0 or
	 * Urls.NanWaiTeacher is 1.
	 */
	private TextView remoteSearchLayout;
	private ImageView searchBack;
	/**
	 * Clear button, visible only while the search text is non-empty; emptying the text through it
	 * also ends search mode via textWatcher.
	 */
	private LinearLayout clearsell;
	private EditText textView;
	private ListView listView;
	private TextView azLabel;
	private MyAzView azView;
	private TextView totalView;
	private DBHelper dbhelper;
	private SearchResultAdapter srAdapter;
	private SearchHelper searchHelper;
	/**
	 * Handle of the latest remote search request, so textWatcher can cancel it when the user edits
	 * the text.
	 */
	private RequestHandle reqHanlder;
	/**
	 * JSON array string of the persisted "general_contact" list; getView compares each object's
	 * "id" with the row's userId to choose between the add and added views.
	 */
	private String idsNames;
	/**
	 * 0 loads every user; any other value limits the query to that department id or paths
	 * containing "/id/".
	 */
	private long deptId;

	/**
	 * 分词后的结果
	 */
	private int[] nameHitsArr = new int[] {};
	/**
	 * Indexes into searchUsers. The adapter lists name hits first, then phone hits, so row p maps
	 * to nameHitsArr[p] or to phoneHitsArr[p - nameHitsArr.length].
	 */
	private int[] phoneHitsArr = new int[] {};
	/**
	 * Keyed by index in searchUsers; holds the text shown as a hit's second line.
	 */
	private Hashtable<Integer, String> subStringHash = new Hashtable<Integer, String>();
	/**
	 * Keyed by index in searchUsers; each int is a character offset in the matching subStringHash
	 * text that getView colors red.
	 */
	private Hashtable<Integer, int[]> matchPosHash = new Hashtable<Integer, int[]>();

	/**
	 * 是否正在搜索
	 */
	private boolean isSearching = false;

	/**
	 * 搜索结果
	 */
	private ArrayList<SearchSimpleUser> searchUsers;
	/**
	 * Hides the large letter label; re-posted 500 ms after each A–Z touch, with the earlier post
	 * removed, so the label stays up while the finger moves.
	 */
	private OverlayThread overlayThread = new OverlayThread();
	/**
	 * Only MSG_LOADDATA_OK attaches the adapter; MSG_LOADDATA_FAIL still runs the searchContent
	 * prefill in the handler.
	 */
	private static final int MSG_LOADDATA_OK = 0;
	private static final int MSG_LOADDATA_FAIL = 1;
	private long myId;
	/**
	 * True while remote results are shown; in getView it makes the add-friend button visible when
	 * ContactActivity.fromType is 0.
	 */
	private boolean remoteSearchTag = false;
	private DBHelper dbHelper = null;
	/**
	 * Shared holder field; getView replaces it on every row bind.
	 */
	ViewHolderUser holder = null;
	/**
	 * Fetched lazily from the DBHelper by checkFriend and by the insert task before use.
	 */
	private Dao<Friend, Long> friendDao;
	/**
	 * Kept intact across remote searches so textWatcher can restore the local list.
	 */
	ArrayList<SearchSimpleUser> tmpUsers = null;// 缓存本地通讯录数据
	/**
	 * False after a successful remote search replaced searchUsers; textWatcher and the row click
	 * both read it.
	 */
	private boolean isLocal=true;
	/**
	 * 搜索结果处理回调
	 */
	private SearchHelper.OnSearchResultListener searchResultListener = new SearchHelper.OnSearchResultListener() {

		// Replaces the hit arrays and highlight tables, then refreshes the list. The total
		// computed below equals getCount, so the list scrolls to the top only when there are rows
		// to show.
		@Override
		public void onSearchResult(int[] nameHits, int[] phoneHits,
				Hashtable<Integer, String> subStrings,
				Hashtable<Integer, int[]> matchPositions) {
			nameHitsArr = nameHits;
			phoneHitsArr = phoneHits;
			subStringHash = subStrings;
			matchPosHash = matchPositions;

			srAdapter.notifyDataSetChanged();
			totalView.setText(srAdapter.getCount() + "");

			int total = 0;

			if (isSearching) {
				total = nameHitsArr.length + phoneHitsArr.length;
			} else {
				total = searchUsers.size();
			}

			if (total > 0) {
				listView.setSelection(0);
			}
		}
	};

	/**
	 * 监听搜索输入发生变化
	 */
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		// Each edit cancels any pending remote search and restores the local list if remote
		// results were shown, then reruns the local search. For example, if a remote search left 3
		// people listed, typing one character copies all of tmpUsers back first.
		@Override
		public void afterTextChanged(Editable s) {
			if (s.toString().length() > 0) {
				clearsell.setVisibility(View.VISIBLE);

			} else {
				clearsell.setVisibility(View.GONE);

			}
			// Cancelling the request means no response handler will clear the busy flag, so it is
			// cleared here to re-enable the remote search button.
			if (reqHanlder != null) {
				SeuHttpClient.getClient().cancel(reqHanlder);
				isSearchingOnNet = false;
			}
			if(isLocal==false){
				searchUsers.clear();
				searchUsers.addAll(tmpUsers);
				srAdapter.notifyDataSetChanged();
			}
			isLocal=true;
			remoteSearchTag = false;
			azView.setVisibility(View.VISIBLE);
			handleSearch(s.toString());
		}
	};
	/**
	 * Created while the activity is being constructed, so it handles messages on that thread's
	 * looper, which lets the worker thread hand results to the UI.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Runs on both load outcomes. Setting the text fires textWatcher, so the passed-in
			// search term is applied to the freshly indexed data.
			if (getIntent().getStringExtra("searchContent") != null) {
				textView.setText(getIntent().getStringExtra("searchContent"));
				CharSequence text = textView.getText();
				// Moves the cursor to the end of the prefilled text.
				if (text instanceof Spannable) {
					Spannable spanText = (Spannable) text;
					Selection.setSelection(spanText, text.length());

				}
			}
			if (msg.what == MSG_LOADDATA_OK) {
				listView.setAdapter(srAdapter);
				srAdapter.notifyDataSetChanged();
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * Lazily caches DBHelper.getInstance in dbHelper; loadAllData uses the separate dbhelper field
	 * from the same call.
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
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("className", "SearchContactActivity");
		map.put("eventId", "searchA");
		map.put("value", "通讯录搜索页面");
		MobclickAgent.onEventObject(this, "searchA", map);
		setContentView(R.layout.search_contact_activity);
		// Keeps the keyboard hidden on entry and resizes the layout when it appears.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		deptId = getIntent().getLongExtra("deptId", 0);
		idsNames = PreferenceUtil.getInstance(getApplicationContext())
				.queryPersistUserString("general_contact");
		remoteSearchLayout = (TextView)findViewById(R.id.remote_search_layout);
		if(Urls.NeedMsg==0||Urls.NanWaiTeacher==1){
			remoteSearchLayout.setVisibility(View.GONE);
		}else{
			remoteSearchLayout.setVisibility(View.VISIBLE);
		}
		searchBack = (ImageView) findViewById(R.id.search_back);
		searchBack.setOnClickListener(view->{
			finish();
		});
		remoteSearchLayout.setOnClickListener(remoteSearchListener);
		clearsell = (LinearLayout) findViewById(R.id.clear_sc);
		clearsell.setOnClickListener(clearListener);
		clearsell.setVisibility(View.GONE);
		textView = (EditText) findViewById(R.id.searchtext_sc);
		textView.addTextChangedListener(textWatcher);
		listView = (ListView) findViewById(R.id.listView_sc);
		totalView = (TextView) findViewById(R.id.total_searchcontact);
		dbhelper = DBHelper.getInstance(this);
		searchUsers = new ArrayList<SearchSimpleUser>();

		// SearchHelper is a shared instance; its tree is reset in loadAllData and destroyed in
		// onDestroy.
		searchHelper = SearchHelper.getInstance();
		searchHelper.setOnSearchResultListener(searchResultListener);

		User currentUser = SeuMobileUtil.getCurrentUser();
		if (currentUser == null) {
			finish();
			return;
		}
		myId = currentUser.getId();

		srAdapter = new SearchResultAdapter(this);
		// While local hits are shown, the row position is translated with the same name-then-phone
		// order as the adapter. For example, with nameHitsArr {4,9} and phoneHitsArr {2}, row 2
		// becomes phoneHitsArr[0] = 2. Remote results are indexed directly. The id argument comes
		// from getItemId, which is the userId.
		listView.setOnItemClickListener((parent, view, position, id) -> {
			if (isLocal && isSearching) {
				if (position < nameHitsArr.length) {
					position = nameHitsArr[position];
				} else if (position - nameHitsArr.length < phoneHitsArr.length) {
					position = phoneHitsArr[position - nameHitsArr.length];
				}
				Intent intent = new Intent(SearchContactActivity.this,
                        ContactUserDetailActivity.class);
				intent.putExtra("fromType", "user");
				intent.putExtra("fromActivity", "SearchContactActivity");
				intent.putExtra("userName",
                        searchUsers.get(position).userName);
				intent.putExtra("user", id);
				// Request code 3030 is matched in onActivityResult to reload idsNames.
				startActivityForResult(intent, 3030);
			} else {
				Intent intent = new Intent(SearchContactActivity.this,
                        ContactUserDetailActivity.class);
				intent.putExtra("fromType", "user");
				intent.putExtra("fromActivity", "SearchContactActivity");
				intent.putExtra("userName",
                        searchUsers.get(position).userName);
				intent.putExtra("user", id);
				startActivityForResult(intent, 3030);

			}
		});
		//load a-z
		{
			azLabel = (TextView) findViewById(R.id.az_letter);
			azView = (MyAzView) findViewById(R.id.myaz_view);
			azLabel.setVisibility(View.INVISIBLE);
			azView.setOnTouchingLetterChangedListener(letter-> {
				azLabel.setText(letter);
				azLabel.setVisibility(View.VISIBLE);

				handler.removeCallbacks(overlayThread);
				handler.postDelayed(overlayThread, 500);

				// A result of 0 means either no match or the first row; the list is left where it
				// is in both cases.
				int pos = findItemPositionStartWithLetter(letter);// get first position of item  start with letter
				if (pos > 0) {
					listView.setSelection(pos);
				}
			});
		}

		// 如果没有数据显示一个图释
		SeuUtil.setListEmptyView(getApplicationContext(), listView,
				R.drawable.no_person);

		// 初始化搜索数据并构造搜索索引
		loadAllData();
	}

	/**
	 * 接收输入法输入搜索内容
	 * 
	 * @param content
	 */
	public void handleSearch(String content) {
		// srAdapter is still null when onCreate finished early because there is no logged-in user.
		if (srAdapter == null) {
			return;
		}
		// Whitespace-only input leaves search mode, so the adapter shows all of searchUsers again.
		if (content.trim().length() == 0) {
			isSearching = false;
			srAdapter.notifyDataSetChanged();
			totalView.setText(srAdapter.getCount() + "");
			return;
		}
		isSearching = true;
		// Results arrive asynchronously through searchResultListener.
		searchHelper.searchContact(content);
	}

	/**
	 * Posts the keyword. When the result is "1", it builds a fresh list from "data", leaving out
	 * the current user, and swaps it into searchUsers; tmpUsers is untouched. It then leaves
	 * search mode, so getCount uses the new list's size. isSearchingOnNet is cleared on failure,
	 * on a non-"1" result, on JSON errors and after the list is built.
	 */
	private void remoteSearch(String content) {
		RequestParams params = new RequestParams();
		params.put("keyword", content);
		params.setNeedLogin(true);
		reqHanlder = SeuHttpClient.getClient().post(Urls.RemoteContactSearch,
				params, new SudyJsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						isSearchingOnNet = false;
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject jsonObject) {
						if (jsonObject != null) {
							try {
								String result = jsonObject.getString("result");
								if (result.equals("1")) {
									// Clearing the list and marking it non-local before parsing
									// means the next edit restores tmpUsers.
									searchUsers.clear();
									isLocal=false;
									JSONArray array = jsonObject
											.getJSONArray("data");
									if (array != null) {
										ArrayList<SearchSimpleUser> al = new ArrayList<SearchSimpleUser>();
										for (int i = 0; i < array.length(); i++) {
											JSONObject object = array
													.getJSONObject(i);
											String userIdStr = object
													.getString("uid");
											String uname = object
													.getString("uname");
											String oname = object
													.getString("oname");
											SearchSimpleUser user = new SearchSimpleUser();
											user.userId = Long
													.parseLong(userIdStr);
											// The user's own account is never listed among remote
											// results.
											if (myId != user.userId) {
												user.userName = uname;
												user.deptName = oname;
												al.add(user);
											}
										}
										// Assigns a new list object; the adapter reads the field
										// on each call, so it sees the new list.
										searchUsers = al;
										isSearching = false;
										// Setting the adapter again also resets the scroll
										// position.
										listView.setAdapter(srAdapter);
										srAdapter.notifyDataSetChanged();
										totalView.setText(srAdapter.getCount()
												+ "");
										isSearchingOnNet = false;
									}
								} else {
									SeuLogUtil.error(SearchContactActivity.this.TAG,
											jsonObject.getString("reason"));
									isSearchingOnNet = false;
								}
							} catch (JSONException e) {
								isSearchingOnNet = false;
								SeuLogUtil.error(e);
							}
						}
						super.onSuccess(statusCode, headers, jsonObject);
					}
				});
	}

	/**
	 * 初始化搜索的数据
	 */
	@SuppressLint("DefaultLocale")
	private void loadAllData() {
		// Cleared on the calling thread before the worker starts.
		searchUsers.clear();
		new Thread(() -> {
			Looper.prepare();
			try {
				tmpUsers = new ArrayList<SearchSimpleUser>();
				// Resets the index so the indexes start again at 0 and match the new tmpUsers.
				searchHelper.resetTree();
				Dao dao = dbhelper.getUserDao();
				String sql = "";
				if (deptId == 0) {
					sql = "select u.id,u.userName,u.mobilePhone,u.pinyin,d.name,u.telephone,u.loginName from t_m_user u join t_m_dept_user du on du.userId=u.id join t_m_department d on d.id=du.deptId group by u.id order by u.pinyin";
				} else {
					sql = "select u.id,u.userName,u.mobilePhone,u.pinyin,d.name,u.telephone,u.loginName from t_m_user u join t_m_dept_user du on du.userId=u.id join t_m_department d on d.id=du.deptId where d.id=? or d.path like ? group by u.id order by u.pinyin";
				}

				GenericRawResults<String[]> rawResults;
				if (deptId == 0) {
					rawResults = dao.queryRaw(sql);
				} else {
					rawResults = dao.queryRaw(sql, "" + deptId,
							"%/" + deptId + "/%");
				}
				int temp = 0;
				for (String[] one : rawResults) {
					SearchSimpleUser user = new SearchSimpleUser();
					user.userId = Long.parseLong(one[0]);
					// When ContactActivity.fromType is non-zero the user's own record is skipped;
					// temp does not advance, so the indexes stay aligned.
					if ((ContactActivity.fromType != 0) && user.userId == myId) {
						continue;
					}
					user.userName = one[1];

					// With NanWaiTeacher 1, both the search index and the display use the
					// SeuUtil.getMobileHideStyle form of the mobile, telephone and login values.
					if (Urls.NanWaiTeacher == 1) {
						user.phoneStr = SeuUtil.getMobileHideStyle(one[2]);
					} else {
						user.phoneStr = one[2];
					}
					user.pinyin = one[3];
					user.deptName = one[4];

					if (Urls.NanWaiTeacher == 1) {
						user.telephone = SeuUtil.getMobileHideStyle(one[5]);
					} else {
						user.telephone = one[5];
					}

					if (Urls.NanWaiTeacher == 1) {
						user.loginName = SeuUtil.getMobileHideStyle(one[6]);
					} else {
						user.loginName = one[6];
					}

					// Extra search strings are whichever phone fields exist, followed by the
					// lowercased login name. For example, phone "p", telephone null and login
					// "Abc" give {"p","abc"}. If all three are null, null is passed.
					String[] otherSearchStrs = null;
					if (user.phoneStr != null && user.telephone == null) {
						otherSearchStrs = appendLoginName(user.loginName,
								user.phoneStr);
					} else if (user.phoneStr == null
							&& user.telephone != null) {
						otherSearchStrs = appendLoginName(user.loginName,
								user.telephone);
					} else if (user.phoneStr != null
							&& user.telephone != null) {
						otherSearchStrs = appendLoginName(user.loginName,
								user.phoneStr, user.telephone);
					} else if (user.loginName != null) {
						otherSearchStrs = new String[] { user.loginName
								.toLowerCase() };
					}
					tmpUsers.add(user);
					// The index passed here equals the user's position in tmpUsers, and so in
					// searchUsers.
					searchHelper.addContact(user.userName, temp++,
							otherSearchStrs);
				}
				rawResults.close();
				// The list is filled on the worker thread; the count label is set on the UI
				// thread.
				searchUsers.addAll(tmpUsers);
				runOnUiThread(() -> totalView.setText(searchUsers.size() + ""));
				handler.sendEmptyMessage(MSG_LOADDATA_OK);
			} catch (SQLException e) {
				// On a database error the handler still runs, but the adapter is never attached.
				handler.sendEmptyMessage(MSG_LOADDATA_FAIL);
				SeuLogUtil.error(e);
			}
		}).start();
	}

	/**
	 * Copies the arguments into an array one slot longer and puts the lowercased login last. For
	 * example, ("x","y") with "Ann" gives {"x","y","ann"}. A null login returns the arguments
	 * unchanged.
	 */
	private String[] appendLoginName(String loginName, String... others) {
		if (loginName == null) {
			return others;
		}
		String[] all = Arrays.copyOf(others, others.length + 1);
		all[others.length] = loginName.toLowerCase();
		return all;
	}

	private View.OnClickListener remoteSearchListener=new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// isSearchingOnNet stops a second request while one is pending; blank input resets the
			// flag and only shows a tip.
			if (isSearchingOnNet) {
				toast(getResources().getString(R.string.tip_contact_http_searching));
				return;
			}
			isSearchingOnNet = true;
			String content = textView.getText().toString().trim();
			if (content.equals("")) {
				toast(getResources().getString(R.string.tip_contact_search_tip));
				isSearchingOnNet = false;
				return;
			}
			remoteSearchTag = true;
			// The A–Z bar is hidden for remote results; textWatcher shows it again.
			azView.setVisibility(View.INVISIBLE);
			remoteSearch(content);
		}
	};

	/**
	 * Scans the rows in a linear pass for the first pinyin starting with the lowercased letter and
	 * returns 0 when none matches.
	 */
	private int findItemPositionStartWithLetter(String letter) {
		letter = letter.toLowerCase();
		int i;
		int pos = 0;
		for (i = 0; i < listView.getCount(); i++) {
			String name = srAdapter.getFirstLetter(i);
			if (name.startsWith(letter)) {
				pos = i;
				break;
			}
		}
		return pos;
	}

	@Override
	public void onDestroy() {
		// Frees the shared search tree and detaches the watcher so later text changes do not
		// search.
		SearchHelper.getInstance().destroyTree();
		textView.removeTextChangedListener(textWatcher);
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Records whether a user was logged in; onRestoreInstanceState here only defers to the
		// superclass.
		outState.putBoolean("isLogin", SeuMobileUtil.getCurrentUser() != null);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * A Runnable posted to handler, not a thread; it hides the letter overlay.
	 */
	private class OverlayThread implements Runnable {

		public void run() {
			azLabel.setVisibility(View.GONE);
		}
	}

	/**
	 * 用于检索的用户实体
	 * 
	 */
	public class SearchSimpleUser {
		public String userName;// 人员名称
		public String deptName;// 部门名称
		public String phoneStr;// 手机号
		public String loginName;// 用户名
		public String telephone;// 办公电话
		public String pinyin;// 拼音
		public Long userId;// 人员id
		public int[] matchPos;// 被匹配的索引
		public String substr;// 显示的搜索结果
	}

	/**
	 * 搜索结果适配器
	 * 
	 */
	public class SearchResultAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		Activity ctx;

		public SearchResultAdapter(Activity context) {
			this.mInflater = context.getLayoutInflater();
			this.ctx = context;
		}

		@Override
		public int getCount() {
			// In search mode the row count is the number of name hits plus the number of phone
			// hits.
			if (isSearching) {
				return nameHitsArr.length + phoneHitsArr.length;
			} else {
				return searchUsers.size();
			}
		}

		/**
		 * Returns the row user's pinyin, using the same row-to-index mapping as getItem; used by
		 * the A–Z lookup.
		 */
		public String getFirstLetter(int pos) {
			if (isSearching) {
				int realPos = 0;
				if (pos < nameHitsArr.length) {
					realPos = nameHitsArr[pos];
				} else {
					realPos = phoneHitsArr[pos - nameHitsArr.length];
				}
				SearchSimpleUser user = searchUsers.get(realPos);
				return user.pinyin;
			} else {
				SearchSimpleUser user = searchUsers.get(pos);
				return user.pinyin;
			}
		}

		@Override
		public Object getItem(int pos) {
			if (isSearching) {
				int realPos = 0;
				if (pos < nameHitsArr.length) {
					realPos = nameHitsArr[pos];
				} else {
					realPos = phoneHitsArr[pos - nameHitsArr.length];
				}
				SearchSimpleUser user = searchUsers.get(realPos);
				user.substr = subStringHash.get(realPos);
				user.matchPos = matchPosHash.get(realPos);
				return user;
			} else {
				return searchUsers.get(pos);
			}
		}

		@Override
		public long getItemId(int pos) {
			SearchSimpleUser user = (SearchSimpleUser) getItem(pos);
			return user.userId;
		}
		/**
		 * Blocks a second friend check until the first request succeeds or fails.
		 */
		boolean isClicking=false;
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			holder = new ViewHolderUser();
			final SearchSimpleUser su = (SearchSimpleUser) getItem(position);
			if (convertView == null) {
				if (Urls.TargetType == 319) {
					convertView = mInflater.inflate(
							R.layout.item_byau_search_contact, parent, false);
					
				} else {
					convertView = mInflater.inflate(
							R.layout.item_searchresult_contact, parent, false);
				}

				holder.txtUsername = (TextView) convertView
						.findViewById(R.id.name_searchresult);
				holder.txtUserPhone = (TextView) convertView
						.findViewById(R.id.mobile_searchresult);
				holder.txtAddFriendView = (SkinCornerTextView) convertView
						.findViewById(R.id.user_conncat_add_friend_view);
				holder.txtAddedFriendView = (TextView) convertView
						.findViewById(R.id.user_conncat_added_friend_view);
				holder.txtAddView = (SkinCornerTextView) convertView
						.findViewById(R.id.txt_user_conncat_search_add);
				holder.txtAddedView = (TextView) convertView
						.findViewById(R.id.txt_user_conncat_search_added);
				holder.deptNameView = (TextView) convertView
						.findViewById(R.id.deptname_searchresult);
			} else {
				holder = (ViewHolderUser) convertView.getTag();
			}
			holder.txtUsername.setText(su.userName);
			holder.deptNameView.setText(su.deptName);
			// Replacing "/" with a space keeps the length, so the matchPos offsets still point at
			// the right characters. For example, substr "li/si" with matchPos {0,3} shows "li si"
			// with the 'l' and the second 's' in red.
			if (isSearching && Urls.TargetType != 319) {
				String keywordTxt = su.substr.replaceAll("/", " ");
				SpannableStringBuilder builder = new SpannableStringBuilder(
						keywordTxt);
				for (int i = 0; i < su.matchPos.length; i++) {
					int start = su.matchPos[i];
					ForegroundColorSpan colorSpan = new ForegroundColorSpan(
							Color.RED);
					builder.setSpan(colorSpan, start, start + 1,
							Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				}
				holder.txtUserPhone.setText(builder);
			} else {
				// Outside search mode it shows the phone with "/" turned into spaces and hides the
				// line when that is blank.
				String keywordTxt = " ";
				if (su.phoneStr != null) {
					keywordTxt = su.phoneStr;
				}
				keywordTxt = keywordTxt.replaceAll("/", " ");
				if (keywordTxt.trim().equals("")) {
					holder.txtUserPhone.setVisibility(View.GONE);
				} else {
					holder.txtUserPhone.setVisibility(View.VISIBLE);
					holder.txtUserPhone.setText(keywordTxt);
				}
			}
			// A tap always dials phoneStr, even when the line is showing match text; a blank
			// number does nothing.
			holder.txtUserPhone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String keywordTxt = " ";
					if (su.phoneStr != null) {
						keywordTxt = su.phoneStr;
					}
					keywordTxt = keywordTxt.replaceAll("/", " ");
					if (keywordTxt.trim().equals("")) {
						return;
					}
					Intent intent = new Intent(ctx, CallMsgPopupWindow.class);
					intent.putExtra("isManyNumber", false);
					intent.putExtra("type", "call");
					intent.putExtra("phoneNum", keywordTxt.trim());
					ctx.startActivity(intent);
				}
			});
			holder.txtAddFriendView.setOnClickListener(view->{
				if(isClicking){
					return;
				}
				isClicking=true;
				checkFriendById(su.userId, su.userName);
			});
			// With fromType 0 only the friend buttons apply, shown for remote results other than
			// the user's own row.
			if (ContactActivity.fromType == 0) {
				holder.txtAddView.setVisibility(View.GONE);
                holder.txtAddedView.setVisibility(View.GONE);
				if (remoteSearchTag) {
					if (su.userId == myId) {
						holder.txtAddFriendView.setVisibility(View.GONE);
						holder.txtAddedFriendView.setVisibility(View.GONE);
					} else {
						holder.txtAddFriendView.setVisibility(View.VISIBLE);
						holder.txtAddedFriendView.setVisibility(View.GONE);
					}
				} else {
					holder.txtAddFriendView.setVisibility(View.GONE);
					holder.txtAddedFriendView.setVisibility(View.GONE);
				}
			} else {
				holder.txtAddFriendView.setVisibility(View.GONE);
                holder.txtAddedFriendView.setVisibility(View.GONE);
				if (su.userId == myId) {
					holder.txtAddedView.setVisibility(View.GONE);
					holder.txtAddView.setVisibility(View.GONE);
				} else if (idsNames == null || idsNames.length() == 0) {
					holder.txtAddView.setVisibility(View.VISIBLE);
					holder.txtAddView.setOnClickListener(view-> {
							ContactItem cItem = new ContactItem();
							cItem.setId(su.userId);
							cItem.setName(su.userName);
							addGeneralContactToNet(cItem);
					});
					holder.txtAddedView.setVisibility(View.GONE);
				} else {
					boolean isAdded = false;
					try {
						// idsNames is parsed on every bind; a JSON error leaves isAdded false, so
						// the add button shows.
						JSONArray tempArray = new JSONArray(idsNames);// 整个数组
						for (int i = 0; i < tempArray.length(); i++) {
							JSONObject tempObject = tempArray
									.getJSONObject(i);// 根据下标取出JSONObject对象
							String id = tempObject.get("id").toString().trim();// 取得某个属性的值
							if (Long.parseLong(id) == su.userId) {// 中奖
								isAdded = true;
								break;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						SeuLogUtil.error(e);
					}
					if (isAdded) {
						holder.txtAddView.setVisibility(View.GONE);
						holder.txtAddedView.setVisibility(View.VISIBLE);
					} else {
						holder.txtAddView.setVisibility(View.VISIBLE);
						holder.txtAddView.setOnClickListener(view->{
								ContactItem cItem = new ContactItem();
								cItem.setId(su.userId);
								cItem.setName(su.userName);
								addGeneralContactToNet(cItem);
						});
						holder.txtAddedView.setVisibility(View.GONE);

					}
				}
			}
			// This check runs last, so it hides every action button regardless of the choices
			// above.
			if (Urls.IndexBarType == 0 || Urls.RemoveAddFriend == 1) {
				holder.txtAddView.setVisibility(View.GONE);
                holder.txtAddedView.setVisibility(View.GONE);
				holder.txtAddFriendView.setVisibility(View.GONE);
                holder.txtAddedFriendView.setVisibility(View.GONE);
			}
			// The tag is set on every bind, so a recycled view keeps the holder found or created
			// here.
			convertView.setTag(holder);
			return convertView;
		}
		/**
		 * Posts the userId. Result "1" returns an existing friend record: it is stored locally,
		 * and groupId -10 asks for confirmation before opening the add screen, while any other
		 * group shows an already-friends toast. "0" is only logged; any other result opens the add
		 * screen directly.
		 */
		private void checkFriendById(final long userId,final String userName){
			RequestParams params = new RequestParams();
			params.put("userId", userId);
			params.setNeedLogin(true);
			SeuHttpClient.getClient().post(Urls.Check_Friend_By_Id_URL,params, new SudyJsonHttpResponseHandler() {
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					isClicking=false;
				}

				@Override
				public void onFinish() {
					super.onFinish();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject jsonObject) {
					// Reset first so the button works again whatever the response holds.
					isClicking=false;
					if(jsonObject!=null){
						try {
							String result=jsonObject.getString("result");
							if(result.equals("1")){
								JSONObject data=jsonObject.getJSONObject("data");
								Friend friend=new Friend();
								friend.setId(Long.parseLong(data.get("id").toString()));
								friend.setUserId(Long.parseLong(data.get("userId").toString()));
								friend.setLoginName(data.getString("loginName"));
								friend.setIconUrl(data.getString("iconUrl"));
								friend.setHasPhoto(data.getString("hasPhoto")!=null&&data.getString("hasPhoto").equals("1"));
								friend.setSex(data.getString("sex"));
								friend.setMobilePhone(data.getString("mobilePhone"));
								friend.setTelephone(data.getString("telePhone"));
								friend.setEmail(data.getString("email"));
								friend.setPinyin(data.getString("pinyin"));
								String noteName = data.getString("noteName");
								if (noteName != null && !noteName.equals("")) {
									friend.setRemark(noteName);
								} else {
									friend.setRemark("");
								}
								friend.setUserName(data.getString("userName"));
								friend.setGroupId(Long.parseLong(data.get("groupId").toString()));
								// Optional fields default to empty or false when absent.
								friend.setField4(data.has("Field4")?data.getString("Field4"):"");
								friend.setActivated(data.has("isActivated") && data.getString("isActivated").equals("1"));
								friend.setOwnerId(SeuMobileUtil.getCurrentUserId());
								// The record is written on a background task; the dialog or toast
								// below does not wait for it.
								new MyInsertArticleDBTask().execute(friend);
								if(friend.getGroupId()==-10){

									ctx.runOnUiThread(()->{
										AlertDialogUtil.confirm(
												SearchContactActivity.this.activity,
												new IClickCallback() {
													@Override
													public void callback() {
														Intent intent = new Intent(ctx,
																MsgFriendsAddConfirmActivity.class);
														intent.putExtra("userId", userId);
														intent.putExtra("userName", userName);
														intent.putExtra("from", "SearchContactActivity");
														intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
														ctx.startActivity(intent);
													}
												},
												new String[] { "该人员已经在你的黑名单中，是否继续添加好友？" }
										);
									});
								}else{
									toast("你们已经是好友");
								}
							}else if(result.equals("0")){
								SeuLogUtil.error(SearchContactActivity.this.TAG,"请求失败");
							}else{
								Intent intent = new Intent(ctx,
		    							MsgFriendsAddConfirmActivity.class);
		    					intent.putExtra("userId", userId);
		    					intent.putExtra("userName", userName);
		    					intent.putExtra("from", "SearchContactActivity");
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    					ctx.startActivity(intent);
							}
						} catch (JSONException e) {
							SeuLogUtil.error(e);
						}
					}
					super.onSuccess(statusCode, headers, jsonObject);
				}
				
			});
		}

		private void insertFriendDB(final Friend po) throws Exception {
			/**
			 * given a Callable to a dao to process a bunch of saves together
			 * all of the statements in the call method will be find in a single
			 * transaction and then committed when the method finishes
			 */
			friendDao.callBatchTasks(() -> {
					friendDao.createOrUpdate(po);
					return null;
			});
		}

		/**
		 * Deletes any row for the same userId and ownerId before inserting, so this path leaves
		 * one row per pair. Errors are logged and the friend is still returned.
		 */
		class MyInsertArticleDBTask extends AsyncTask<Object, Integer, Friend> {
			@Override
			protected Friend doInBackground(Object... params) {
				Friend po = (Friend) params[0];
				try {
					friendDao = getHelper().getFriendDao();
					friendDao
							.executeRaw(
									" delete from t_m_friend where userId=? and ownerId=? ",
									"" + po.getUserId(),
									"" + po.getOwnerId());
					insertFriendDB(po);
				} catch (Exception e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
				return po;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(Friend obj) {
				super.onPostExecute(obj);
			}
		}

		/**
		 * Stores the helper in the outer activity's dbHelper field.
		 */
		private DBHelper getHelper() {
			if (dbHelper == null) {
				dbHelper = DBHelper.getInstance(ctx);
			}
			return dbHelper;
		}
	}

	/**
	 * Holds one row's views; kept as the row view's tag for reuse.
	 */
	public class ViewHolderUser {
		public TextView txtUsername;
		public TextView txtUserPhone;
		public TextView deptNameView;
		public SkinCornerTextView txtAddFriendView;
		public TextView txtAddedFriendView;
		public SkinCornerTextView txtAddView;
		public TextView txtAddedView;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		if (requestCode == 3030) {
			idsNames = PreferenceUtil.getInstance(getApplicationContext())
					.queryPersistUserString("general_contact");
			srAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onBackPressed() {
		exitActivity();
		super.onBackPressed();
	}

	/**
	 * 退出Activity
	 */
	private void exitActivity() {
		setResult(Activity.RESULT_OK);
		finish();
	}

	/**
	 * Posts act=add. On result "1" the response "data" is the whole favorites array; it is saved
	 * to preferences and to idsNames, and the rows are rebound so they show as added.
	 */
	private void addGeneralContactToNet(final ContactItem element) {
		RequestParams params = new RequestParams();
		params.put("act", "add");
		params.put("userId", element.getId());
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.FavoriteContacts_URL, params,
				new SudyJsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject jsonObject) {
						String msg = "";
						if (jsonObject != null) {
							try {
								String result = jsonObject.getString("result");
								if (result.equals("1")) {
									JSONArray dataArray = jsonObject
											.getJSONArray("data");
									PreferenceUtil
											.getInstance(
													SearchContactActivity.this)
											.savePersistUser("general_contact",
													dataArray.toString());
									msg = "添加成功";
									idsNames = dataArray.toString();
									srAdapter.notifyDataSetChanged();
								} else {
									msg = jsonObject.getString("reason");
									SeuLogUtil.error(SearchContactActivity.this.TAG, msg);
								}
							} catch (JSONException e) {
								SeuLogUtil.error(e);
							}
							// Shown whenever a response body exists; the message is empty after a
							// JSON error.
							toast(msg);
						}
						super.onSuccess(statusCode, headers, jsonObject);
					}
				});
	}

	/**
	 * Looks up the local friend row for this owner; true only when one exists and its groupId is
	 * not -10.
	 */
	private boolean checkFriend(long userId) {
		Friend friend = null;
		try {
			friendDao = getHelper().getFriendDao();
			friend = friendDao.queryBuilder().where().eq("userId", userId).and().eq("ownerId", myId).queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		if (friend != null && friend.getGroupId()!=-10) {
			return true;
		}
		return false;
	}

	/**
	 * Set by the remote search button; cleared by the response paths and by textWatcher when it
	 * cancels the request.
	 */
	private boolean isSearchingOnNet = false;
	private View.OnClickListener clearListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Emptying the text fires textWatcher, which hides this button and leaves search mode.
			textView.setText("");
		}
	};

}
