/*
 * Lets the user walk the organisation tree one level at a time and pick receivers. path is a stack
 * of opened departments. A tap on a department pushes it and loadLevel fetches that level, while
 * back or the title back pops one level or leaves at the top. Every answer is rebuilt by showLevel
 * into data, where each item is marked as added if the shared
 * GroupMsgSelectReceiverActivity.dataOption already covers it. The add button on a row appends the
 * item itself to that shared list. The selection therefore outlives this screen and is read by the
 * compose screen it returns to.
 */
package com.minonix.iportal.msg.groupmsg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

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

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks group-message receivers from the organisation the chosen role may send to: departments
 * (opened by a tap, added whole, with their sub-departments when "cascade" is ticked) and users.
 * Picks go into GroupMsgSelectReceiverActivity.dataOption; "确定" goes back to the compose
 * screen, which redraws its receivers in onNewIntent.
 */
public class GroupMsgOrgContactActivity extends SudyActivity {

    private ListView listView;
    private CheckBox cascadeCheck;
    private OrgContactAdapter adapter;
    private List<ContactItem> data = new ArrayList<ContactItem>();
    /**
     * Head results are merged in for every level loaded and never cleared, so users seen on
     * earlier levels keep their entries.
     */
    private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();
    // the departments opened, the shown one last; empty = the top of the role's organisation
    private List<ContactItem> path = new ArrayList<ContactItem>();

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_group_msg_org_contact);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleBack(false, R.drawable.nav_back_white);
        setTitleNameColor(ContextCompat.getColor(this, R.color.white));
        setToolBarColor(R.color.primaryColor);
        setTitleName(getString(R.string.gmsg_org_contact));
        setTitleRightText("确定");
        setTitleRightTextColor(ContextCompat.getColor(this, R.color.white));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                goBack();
                break;
            case R.id.title_rightTv:
                backToCompose();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cascadeCheck = (CheckBox) findViewById(R.id.org_cascade_check);
        listView = (ListView) findViewById(R.id.org_contact_listview);
        adapter = new OrgContactAdapter(this, data);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            ContactItem item = data.get(position);
            // Only departments open; tapping a user row does nothing, and a user is added only
            // through the row's add button.
            if (item.isDept()) {
                path.add(item);
                loadLevel();
            }
        });
        loadLevel();
    }

    // one level up, or out of the screen at the top
    private void goBack() {
        // At the top, back leaves the screen; the picks already made stay in dataOption.
        if (path.isEmpty()) {
            finish();
        } else {
            path.remove(path.size() - 1);
            loadLevel();
        }
    }

    private void backToCompose() {
        Intent intent = new Intent(this, GroupMsgEditContentActivity.class);
        // With CLEAR_TOP plus SINGLE_TOP, an existing compose screen below is brought forward and
        // given the intent through onNewIntent, and the screens above it are closed, so no second
        // compose screen is created.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    // the shown level: the role's top, or the sub-departments and users of the last opened one
    private void loadLevel() {
        setTitleName(path.isEmpty() ? getString(R.string.gmsg_org_contact)
                : path.get(path.size() - 1).getName());
        Department role = GroupMsgSelectRolesActivity.currentDept;
        // With no role chosen, the request is type 0 keyed by the current user's id. With a role,
        // it is type 1 keyed by the role's id. deptId is added only below the top level.
        long roleId = role == null ? -1 : role.getId();
        RequestParams params = new RequestParams();
        params.put("type", roleId == -1 ? 0 : 1);
        params.put("ouId", (roleId == -1 ? SeuMobileUtil.getCurrentUserId() : roleId) + "");
        if (!path.isEmpty()) {
            params.put("deptId", path.get(path.size() - 1).getId() + "");
        }
        params.setNeedLogin(true);
        // The depth at request time is kept. If the user has since opened or left a level,
        // path.size differs and the late answer is ignored instead of replacing the list shown.
        final int depth = path.size();
        SeuHttpClient.getClient().post(Urls.QueryOrgContact_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // an answer for a level left meanwhile is dropped
                if (response != null && depth == path.size()) {
                    try {
                        if (response.getString("result").equals("1")) {
                            showLevel(response.getJSONArray("data"));
                        } else {
                            toast(response.optString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }
                // The base handler is called only after this answer has been handled.
                super.onSuccess(statusCode, headers, response);
            }
        });
    }

    private void showLevel(JSONArray array) throws JSONException {
        data.clear();
        List<String> userIds = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            // The id is parsed from its string form, so the server may send it as a number or as a
            // numeric string.
            long id = Long.parseLong(String.valueOf(obj.get("id")));
            String name = obj.getString("name");
            // Type 1 entries become departments; any other type is taken as a user. Only users get
            // a picture URL and are collected for the head query.
            if (obj.getInt("type") == 1) {
                Department dept = new Department();
                dept.setId(id);
                dept.setName(name);
                data.add(new ContactItem(dept));
            } else {
                User user = new User();
                user.setId(id);
                user.setUserName(name);
                user.setIconUrl("/_ids/parsePicServlet?userId=" + id);
                user.setOrgId(obj.optLong("orgId"));
                data.add(new ContactItem(user));
                userIds.add(id + "");
            }
        }
        // Head results for this level's users are fetched in one call with all their ids and
        // merged into map, which getView reads per row.
        map.putAll(ShowHeadUtil.getInstance(getApplicationContext())
                .queryShowHeadResult(userIds.toArray(new String[0])));
        // already a receiver: the same user or department, or a user whose department is one
        List<ContactItem> chosen = GroupMsgSelectReceiverActivity.dataOption;
        for (ContactItem item : data) {
            boolean has = false;
            // An item counts as added when dataOption has the same id of the same kind, or when it
            // is a user whose parent department has been added. With department 12 chosen, every
            // user whose parent department is 12 shows as added, so it cannot be picked a second
            // time.
            for (ContactItem c : chosen) {
                if (c.getId() == item.getId() && c.isDept() == item.isDept()
                        || !item.isDept() && c.isDept() && c.getId() == item.getParentDeptId()) {
                    has = true;
                }
            }
            item.setAdd(has);
        }
        adapter.notifyDataSetChanged();
    }

    private class OrgContactAdapter extends BaseAdapter {

        private List<ContactItem> data;
        private Context ctx;
        private LayoutInflater inflater;

        OrgContactAdapter(Context ctx, List<ContactItem> data) {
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
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            final ContactItem item = data.get(position);
            ViewHolder holder;
            if (view == null) {
                // The row is inflated without a parent, so the list supplies its layout params.
                view = inflater.inflate(R.layout.item_group_message_receiver, null);
                holder = new ViewHolder();
                holder.name = (TextView) view.findViewById(R.id.contacter_name);
                holder.addView = (TextView) view.findViewById(R.id.group_msg_add_view);
                holder.addedView = (TextView) view.findViewById(R.id.group_msg_added_view);
                holder.headImg = (ImageView) view.findViewById(R.id.contacter_img);
                holder.arrow = (ImageView) view.findViewById(R.id.contacter_add_arrow);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.name.setText(item.getName());
            holder.addView.setVisibility(item.isAdd() ? View.GONE : View.VISIBLE);
            holder.addedView.setVisibility(item.isAdd() ? View.VISIBLE : View.GONE);
            // a department opens on a tap of its row
            holder.arrow.setVisibility(item.isDept() ? View.VISIBLE : View.GONE);
            // The listener is set again on each bind, because a recycled view would otherwise
            // still point at the item it showed before. The isAdd check keeps a second tap from
            // appending the same item to dataOption twice.
            holder.addView.setOnClickListener(v -> {
                if (!item.isAdd()) {
                    item.setAdd(true);
                    // Cascade is read from the check box at the moment of adding, and users never
                    // get it. Changing the box later does not affect departments already added.
                    item.setCascade(item.isDept() && cascadeCheck.isChecked());
                    GroupMsgSelectReceiverActivity.dataOption.add(item);
                    notifyDataSetChanged();
                }
            });
            if (item.isDept()) {
                holder.headImg.setImageResource(R.drawable.group_round);
            } else {
                // map may hold nothing for this user; that value is passed to showListHead as it
                // is.
                ShowHeadUtil.getInstance(ctx).showListHead(map.get(item.getId()), holder.headImg, item.getId());
            }
            return view;
        }

        private class ViewHolder {
            TextView name;
            TextView addView;
            TextView addedView;
            ImageView headImg;
            ImageView arrow;
        }
    }
}
