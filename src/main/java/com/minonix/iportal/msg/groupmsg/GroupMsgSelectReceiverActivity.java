/*
 * Shows the user's recent contacts, fetched from the server each time the screen resumes, and lets
 * them be added to the static dataOption list of selected receivers that other group-message
 * screens share. The request depends on the role stored statically in
 * GroupMsgSelectRolesActivity.currentDept, or on intent extras when no role is set. Each reply
 * rebuilds the data list in place, fills the avatar cache map for user entries and marks rows
 * already covered by dataOption, so the adapter, which holds the same list, redraws them. Leaving
 * the screen always returns RESULT_OK.
 */
package com.minonix.iportal.msg.groupmsg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.contact.ContactItem;
import com.minonix.iportal.db.contact.Department;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SkinCornerTextView;
import com.minonix.iportal.xlistview.SimpleScrollListView;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupMsgSelectReceiverActivity extends SudyActivity {

	private GroupMessageSelectReceiverAdapter adapter;
	
	/**
	 * Recent contacts shown by the list; the adapter holds this same list object, so clearing or
	 * filling it here and then notifying the adapter is what refreshes the rows.
	 */
	private List<ContactItem> data = new ArrayList<ContactItem>();

	/**
	 * Selected receivers, static so they outlive this screen; items added here are the same
	 * ContactItem objects held in data, and each fetch marks rows already present in it as added.
	 */
	public static List<ContactItem> dataOption = new ArrayList<ContactItem>();

	/**
	 * Avatar lookup results keyed by user id, merged after each fetch and read by the adapter for
	 * user rows only.
	 */
	private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();

	private SimpleScrollListView latestContactListView;

	private NestedScrollView scrollView;

	private LinearLayout orgContactLayout;
	private LinearLayout commonContactLayout;
	private LinearLayout searchLayout;
	
	/**
	 * Id of the logged-in user, sent as the request id when the selected role has id -1.
	 */
	private long loginID;
	
	@Override
	protected void setRootView() {
		super.setRootView();
		setContentView(R.layout.activity_select_receiver);
	}

	@Override
	protected void initWidght() {
		super.initWidght();
		setTitleBack(false, R.drawable.nav_back_white);
		setTitleNameColor(ContextCompat.getColor(this, R.color.white));
		setTitleName("选择收信人");
		setToolBarColor(R.color.primaryColor);
		setTitleRightText("确定");
		setTitleRightTextColor(ContextCompat.getColor(this, R.color.white));
	}

	/**
	 * The back arrow and the right-hand confirm text leave the same way; the chosen receivers
	 * already sit in dataOption, so nothing else is passed back.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			exitActivity();
			break;
		case R.id.title_rightTv:
			exitActivity();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadView();
		// Read after loadView but before any fetch, because the fetch starts from onResume, which
		// runs after onCreate.
		loginID = SeuMobileUtil.getCurrentUserId();
	}

	private void loadView() {
		orgContactLayout = (LinearLayout) findViewById(R.id.org_contacter_layout);
		orgContactLayout.setOnClickListener(selectReceiverListener);
		commonContactLayout = (LinearLayout) findViewById(R.id.common_contacter_layout);
		commonContactLayout.setOnClickListener(selectReceiverListener);
		latestContactListView = (SimpleScrollListView) findViewById(R.id.latest_contacter_lsitview);
		adapter = new GroupMessageSelectReceiverAdapter(this,
				data);
		latestContactListView.setAdapter(adapter);
		searchLayout = (LinearLayout) findViewById(R.id.gmsg_search_layout);
		searchLayout.setOnClickListener(searchFriendListener);
		scrollView = (NestedScrollView) findViewById(R.id.scrollview_select_receiver);
		scrollView.scrollTo(0, 0);
	}

	// 从服务器获取最近联系人
	private void getLatestContactFromNet() {
		String id = "";
		RequestParams params = new RequestParams();

		// type tells the server what id holds: 0 for a user id, 1 for a department id. A role with
		// id -1 (set by the roles screen for entries whose type is not "1") sends the login user
		// with type 0; any other role sends its own id with type 1, e.g. role id 42 gives id "42",
		// type 1.
		int type = 0;
		 if (GroupMsgSelectRolesActivity.currentDept != null) {
			 long dId = GroupMsgSelectRolesActivity.currentDept.getId();
			 if (dId == -1) {
				 id += loginID;
				 type = 0;
			 } else {
				 id += dId;
				 type = 1;
			 }
		 } else {
			 // Without a chosen role (a resend), the sender comes from the intent.
			 id += getIntent().getLongExtra("sendId", 0);
			 type = getIntent().getIntExtra("type_send", 0);	
		 }
		params.put("type", type);
		params.put("id", id);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.RecentContacts_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				if (response != null) {
					try {
						// Cleared before the result check, so a reply whose result is not "1"
						// still empties the list. The adapter is notified after the try on
						// every path.
						data.clear();
						if (response.getString("result").equals("1")) {
							JSONArray infoArray = response.getJSONArray("data");
							List<User> uses = new ArrayList<User>();
							for (int i = 0; i < infoArray.length(); i++) {
								JSONObject obj = infoArray.getJSONObject(i);
								// id and type are read as generic values and parsed from their
								// string form, so both numeric and string JSON values are
								// accepted.
								long id = Long.parseLong(String.valueOf(obj
											.get("id")));
								String name = obj.getString("name");
								int type = Integer.parseInt(String.valueOf(obj
											.get("type")));
								// Type 0 entries become users with an avatar path built from their
								// id, e.g. id 7 gives /_ids/parsePicServlet?userId=7; type 1
								// entries become departments; any other type is dropped.
								if (type == 0) {
									String iconUrl = "/_ids/parsePicServlet?"
												+ "userId=" + id;
									User user = new User();
									user.setId(id);
									user.setUserName(name);
									user.setIconUrl(iconUrl);
									ContactItem contact = new ContactItem(user);
									data.add(contact);
									uses.add(user);
								} else if (type == 1) {
									Department dept = new Department();
									dept.setId(id);
									dept.setName(name);
									ContactItem contact = new ContactItem(dept);
									data.add(contact);
								}
							}
							// User ids are collected as strings for one batch avatar query;
							// results are merged into map, so entries from earlier fetches remain.
							String[] userIds = new String[uses.size()];
							for (int i = 0; i < uses.size(); i++) {
								userIds[i] = uses.get(i).getId() + "";
							}
							map.putAll(ShowHeadUtil.getInstance(
									getApplicationContext()).queryShowHeadResult(
									userIds));
							if (dataOption != null && data != null && data.size() > 0) {
								for (ContactItem item : data) {
									boolean isHas = false;
									for (ContactItem dItem : dataOption) {
										// An item counts as already added only when a selected
										// item has the same id and the same kind, so user 5 and
										// department 5 do not match.
										if ((dItem.getId() == item.getId() && !dItem.isDept() && !item.isDept()) || (dItem.getId() == item.getId() && dItem.isDept() && item.isDept())) {
											isHas = true;
										}
									}
									item.setAdd(isHas);
								}
							}
							// A user row is also marked added when its parent department id
							// matches a department entry in dataOption.
							if (data != null && data.size() > 0) {
								for (ContactItem item : data) {
									if (!item.isDept()) {
										if (contain(item.getParentDeptId(), dataOption)) {
											item.setAdd(true);
										}
									}
								}
							}
							adapter.notifyDataSetChanged();

						} else {
							SeuLogUtil.error(TAG, "获取json数据失败");
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
					adapter.notifyDataSetChanged();
				}
				super.onSuccess(statusCode, headers, response);
			}
		});

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		exitActivity();
	}

	
	private void initData() {
		getLatestContactFromNet();
	}

	@Override
	protected void onResume() {
		super.onResume();
		initData();
	}
	
	/**
	 * Linear search for a department entry with the given id; user entries are ignored, and an
	 * empty list gives false.
	 */
	private boolean contain(long deptId, List<ContactItem> list) {
		boolean result = false;
		for (ContactItem item : list) {
			if (result) {
				 break;
			}
			if (item.isDept() && deptId == item.getId()) {
				result = true;
			} 
		}
		return result;
	}
	
	
	public void exitActivity(){
		setResult(RESULT_OK);
		finish();
	}
	
	/**
	 * Row adapter over the activity's data list; it reads the outer map for avatars and appends to
	 * the static dataOption when a row's add button is tapped.
	 */
	private class GroupMessageSelectReceiverAdapter extends BaseAdapter{
		
		private List<ContactItem> data;

		private Context ctx;
		
		private LayoutInflater inflater;
		
		public GroupMessageSelectReceiverAdapter(Context ctx,
				List<ContactItem> data) {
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
			// Row ids are just positions; contact ids are not used here.
			return position;
		}

		@Override
		public View getView(final int i, View view, ViewGroup parent) {
			final ContactItem item = (ContactItem) getItem(i);
			final ViewHolder holder;
			if (view == null) {
				view = inflater.inflate(R.layout.item_group_message_receiver, null);
				holder = new ViewHolder();
				holder.contacterName = (TextView) view.findViewById(R.id.contacter_name);
				holder.addView = (SkinCornerTextView) view.findViewById(R.id.group_msg_add_view);
				holder.addedView = (TextView) view.findViewById(R.id.group_msg_added_view);
				holder.headImg = (ImageView) view.findViewById(R.id.contacter_img);
				holder.awworImg = (ImageView) view.findViewById(R.id.contacter_add_arrow);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			// The arrow in the shared row layout is always hidden on this screen.
			holder.awworImg.setVisibility(View.GONE);

			// Exactly one of the add and added views is visible, chosen by the item's add flag.
			if (!item.isAdd()) {
				holder.addView.setVisibility(View.VISIBLE);
				holder.addedView.setVisibility(View.GONE);
			} else {
				holder.addedView.setVisibility(View.VISIBLE);
				holder.addView.setVisibility(View.GONE);
			}
			
			// A new listener is bound on every getView so it captures the current position and
			// item of a recycled row; a tap marks the item, appends it to dataOption once and
			// redraws so the row flips to added.
			holder.addView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (!item.isAdd()) {
						item.setAdd(true);
						dataOption.add(data.get(i));
						adapter.notifyDataSetChanged();
					}
					
				}
			});
			
			holder.contacterName.setText(item.getName());
			if (item.isDept()) {
				holder.headImg.setImageResource(R.drawable.group_round);
			} else {
				// Users get their avatar from the lookup cached in map; departments use a fixed
				// group icon.
				ShowHeadUtil.getInstance(ctx).showListHead(
						map.get(item.getId()), holder.headImg, item.getId());
			}
			return view;
		}
		
		private class ViewHolder {

			TextView contacterName;

			SkinCornerTextView addView;

			TextView addedView;

			ImageView awworImg;

			ImageView headImg;
		}

	}

	/**
	 * Only the organization layout opens another screen; the common-contacts layout shares this
	 * listener but its id matches no branch.
	 */
	private View.OnClickListener selectReceiverListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.org_contacter_layout) {
				startActivity(new Intent(GroupMsgSelectReceiverActivity.this,
						GroupMsgOrgContactActivity.class));
			}
		}
	};

	/**
	 * Opens the user search screen with a slide-up animation.
	 */
	private View.OnClickListener searchFriendListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			startActivity(new Intent(GroupMsgSelectReceiverActivity.this, GroupMsgOrgUserSearchActivity.class));
			overridePendingTransition(R.anim.push_bottom_in, R.anim.hold);
		}
	};

}
