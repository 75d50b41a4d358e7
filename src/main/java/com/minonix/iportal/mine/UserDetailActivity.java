/*
 * Displays the current user's profile and lets the editable rows open their change screens. Each
 * onResume closes the screen if nobody is logged in; otherwise it shows the cached head and name
 * and posts a load request. The response refills the items list the adapter reads and sets the
 * name again. Rows come in a fixed order: account, department, sex, phone, e-mail; only phone and
 * e-mail can be edited. A row tap goes through edit, which chooses the screen by the row's field
 * id.
 */
package com.minonix.iportal.mine;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.EditLoginInfoActivity;
import com.minonix.iportal.PreViewPhotoActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.mine.contact.ContactSomeOneItem;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.CircleImageView;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The logged-in user's own details, as the portal has them: head (tap: the picture), name, and the
 * fields. The phone and e-mail rows can be changed: the phone through the phone binding screens,
 * the e-mail on the portal's edit page.
 */
public class UserDetailActivity extends SudyActivity {

    private CircleImageView headView;
    private TextView nameView;
    /**
     * Shared with the adapter. It is cleared and refilled in place, so the adapter's reference
     * stays valid.
     */
    private final ArrayList<ContactSomeOneItem> items = new ArrayList<>();
    private UsreDetailAdapter adapter;

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_user_detail);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleName("个人资料");
        setTitleBack(true, 0);
        headView = getView(R.id.user_detail_head);
        nameView = getView(R.id.user_detail_name);
        headView.setOnClickListener(this);
        ListView listView = getView(R.id.user_detail_list);
        adapter = new UsreDetailAdapter(this, items, 1);
        listView.setAdapter(adapter);
        // The position indexes items directly, which holds because no header views are added to
        // this list.
        listView.setOnItemClickListener((parent, view, position, id) -> edit(items.get(position)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        User user = SeuMobileUtil.getCurrentUser();
        if (user == null) {
            // With no user there is nothing to show or load, e.g. after a logout made on another
            // screen.
            finish();
            return;
        }
        ShowHeadUtil.getInstance(getApplicationContext()).showContactListHead(user, headView);
        nameView.setText(user.getUserName());
        // Reloads on every resume, so a change made on a change screen appears when the user comes
        // back.
        load(user.getId());
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.user_detail_head) {
            Intent intent = new Intent(this, PreViewPhotoActivity.class);
            intent.putExtra("url", ShowHeadUtil.getMyHeadUrl());
            startActivity(intent);
        }
    }

    private void load(long userId) {
        RequestParams params = new RequestParams();
        params.put("userId", userId);
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.LOAD_USER_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                JSONObject data = response == null ? null : response.optJSONObject("data");
                // A response counts only when result is "1" and data is an object. Otherwise the
                // reason is logged and the rows already shown stay as they were.
                if (data == null || !"1".equals(response.optString("result"))) {
                    SeuLogUtil.error(TAG, response == null ? "no user" : response.optString("reason"));
                    return;
                }
                nameView.setText(data.optString("userName"));
                // Cleared just before refilling, so repeated resumes do not stack duplicate rows.
                items.clear();
                items.add(item("loginName", "账号", "文本", data.optString("loginName"), false));
                items.add(item("orgName", "部门", "文本", data.optString("orgName"), false));
                items.add(item("sex", "性别", "文本", data.optString("sex"), false));
                // The row id is "mobilePhone" while the JSON key is "mobile"; edit matches on the
                // row id.
                items.add(item("mobilePhone", "手机", "联系方式", data.optString("mobile"), true));
                items.add(item("email", "邮箱", "邮箱", data.optString("email"), true));
                adapter.notifyDataSetChanged();
            }
        });
    }

    private static ContactSomeOneItem item(String id, String name, String type, String content, boolean canEdit) {
        ContactSomeOneItem item = new ContactSomeOneItem();
        item.setId(id);
        item.setName(name);
        item.setType(type);
        item.setContent(content);
        item.setCanEdit(canEdit);
        return item;
    }

    /** The screen that changes a field: the phone binding ones, or the portal's edit page. */
    private void edit(ContactSomeOneItem item) {
        if (!item.isCanEdit()) {
            return;
        }
        Intent intent;
        if ("mobilePhone".equals(item.getId())) {
            // An empty phone value opens the binding screen. A bound number opens the unbinding
            // screen and passes the number along.
            if (item.getContent() == null || item.getContent().length() == 0) {
                intent = new Intent(this, BindingPhoneNumberActivity.class);
            } else {
                intent = new Intent(this, CancelBindingPhoneActivity.class);
                intent.putExtra("mobilePhone", item.getContent());
            }
        } else {
            intent = new Intent(this, EditLoginInfoActivity.class);
            intent.putExtra("title", item.getName());
            // The row id becomes the field parameter, e.g. the e-mail row requests "?field=email".
            intent.putExtra("editUrl", Urls.EditLoginInfo_URL + "?field=" + item.getId());
        }
        startActivity(intent);
    }
}
