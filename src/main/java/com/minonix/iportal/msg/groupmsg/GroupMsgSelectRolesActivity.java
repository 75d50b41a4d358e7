/*
 * Lets the user pick one sending role before composing a group message. Roles are fetched from the
 * server once on creation and shown in a grid with a check mark on the selected one. The chosen
 * Department is kept in the static currentDept, which the receiver screen reads to decide whose
 * recent contacts to fetch. The first role is preselected, and the next-step button only opens the
 * compose screen once at least one role has loaded.
 */
package com.minonix.iportal.msg.groupmsg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.contact.Department;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SkinCornerButton;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupMsgSelectRolesActivity extends SudyActivity {

	private GridViewRolesAdapter gridveiwAdapter;
	
	/**
	 * Selected role, shared statically with the receiver screen; id -1 marks a role without a
	 * department, which that screen replaces with the login user id.
	 */
	public static Department currentDept;
	
	private GridView mGridViewRoles;
	
	private SkinCornerButton nextStepBtn;
	/**
	 * Backing list shared with the grid adapter by reference; each Department's add flag marks the
	 * single selected role.
	 */
	private List<Department> roleList = new ArrayList<Department>();
	
	@Override
	protected void setRootView() {
		super.setRootView();
		setContentView(R.layout.activity_select_roles);
	}

	@Override
	protected void initWidght() {
		super.initWidght();
		setTitleBack(true, R.drawable.nav_back_white);
		setTitleNameColor(ContextCompat.getColor(this, R.color.white));
		setToolBarColor(R.color.primaryColor);
		setTitleName("角色选择");
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		nextStepBtn = (SkinCornerButton) findViewById(R.id.btn_next_step);
		mGridViewRoles = (GridView) findViewById(R.id.gridview_roles);
		gridveiwAdapter = new GridViewRolesAdapter(this, roleList);
		mGridViewRoles.setAdapter(gridveiwAdapter);
		mGridViewRoles.setOnItemClickListener(selectRolesListener);
		// Roles load only here; onResume does not reload them.
		initData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void initData() {
		// Cleared first so a reload does not append to old entries.
		roleList.clear();
		getRolesDeptFromNet();
	}
	
	// 获取获取所有的部门
	private void getRolesDeptFromNet() {
		RequestParams params = new RequestParams();

		params.put("type", "1");

		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.RoleDepartment_URL, params, new SudyJsonHttpResponseHandler() {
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
						if (response.getString("result").equals("1")) {
							JSONArray infoArray = response.getJSONArray("data");
							for (int i = 0; i < infoArray.length(); i++) {
								JSONObject obj = infoArray.getJSONObject(i);
								// Entries of type "1" carry a real department from orgId; any
								// other type keeps only its orgName and gets id -1.
								String type = obj.get("type").toString();
								Department deptInfo = new Department();
								if (type.equals("1")) {
									deptInfo.setId(Long.parseLong(obj.get("orgId").toString()));
									deptInfo.setName(obj.get("orgName").toString());
									
								} else {
									deptInfo.setId(-1);
									deptInfo.setName(obj.get("orgName").toString());
								}
								// The first role is selected by default, so currentDept is set
								// even if the user taps next without choosing.
								if (i == 0) {
									deptInfo.setAdd(true);
									currentDept = deptInfo;
								}
								roleList.add(deptInfo);
							}
							gridveiwAdapter.notifyDataSetChanged();
							// The button gets its colour and click listener only here, so until
							// roles load, tapping it does nothing.
							if (roleList.size() > 0) {
								nextStepBtn.setNormalColor(R.color.primaryColor);
								nextStepBtn.setOnClickListener(nextStepListener);
							}
						} else {
							SeuLogUtil.error(TAG, "获取json数据失败");
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
		});

	}

	private View.OnClickListener nextStepListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			startActivity(new Intent(GroupMsgSelectRolesActivity.this,
				GroupMsgEditContentActivity.class));
		}
	};
	
	private AdapterView.OnItemClickListener selectRolesListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			// Clearing every flag before setting the tapped one keeps exactly one role selected.
			for (Department dept : roleList) {
				if (dept.isAdd()) {
					dept.setAdd(false);
				}
			}
			Department departInfo = roleList.get(position);
			departInfo.setAdd(true);
			currentDept = departInfo;
			gridveiwAdapter.notifyDataSetChanged();
		}
	};
	
	private class GridViewRolesAdapter extends BaseAdapter {

		private List<Department> data;

		private Context ctx;

		private LayoutInflater inflater;

		public GridViewRolesAdapter(Context ctx, List<Department> data) {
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
			// Item ids are department ids, so all roles without a department share -1.
			return data.get(position).getId();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final Department depart = (Department) getItem(position);
			ViewHolder holder;
			if (view == null) {
				view = inflater.inflate(R.layout.item_group_message_select_roles, null);
				holder = new ViewHolder();
				holder.departName = (TextView) view.findViewById(R.id.depart_name);
				holder.isSelectImg = (ImageView) view.findViewById(R.id.select_roles_is);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.departName.setText(depart.getName());
			// The check mark shows only on the role whose add flag is set.
			if (depart.isAdd()) {
				holder.isSelectImg.setVisibility(View.VISIBLE);
			} else {
				holder.isSelectImg.setVisibility(View.GONE);
			}
			return view;
		}

		private class ViewHolder {

			TextView departName;

			ImageView isSelectImg;

		}

	}

}
