/*
 * Shows one person from the local store at once and then again as the portal returns them, with a
 * chat entry and one title action that depends on whether a friend record was found. onCreate
 * resolves the person's user id either from a friend record or from the extra itself, fills the
 * views from stored data, then calls loadUser, whose answer overwrites name, department and rows.
 * The title action's screens answer in onActivityResult, which refreshes the remark and passes
 * RESULT_OK back to the caller.
 */
package com.minonix.iportal.msg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.mine.contact.ContactSomeOneItem;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A person's detail. Extras: fromType "friend" (user = the friend record id) or "user" (user =
 * the user id), userName, fromActivity, haveSearchIcon. Shows the head, name, remark, department
 * and the phone and mail rows (ContactSomeOneAdapter); a friend's "更多" opens the friend
 * settings, a user's "备注" edits the contact remark.
 */
public class ContactUserDetailActivity extends SudyActivity {
    /** Identity of the person shown ("parents" on NanWai sites hides numbers). */
    public static String identity = "";

    /**
     * Only "friend" looks up a friend record; any other value, or none, is treated as a user.
     */
    private String fromType;
    /**
     * Passed on to the friend settings; "DialogNewActivity" makes the chat entry just close this
     * screen.
     */
    private String fromActivity;
    /**
     * The person's user id in both modes; in friend mode it comes from the friend record.
     */
    private long userId;
    /**
     * Set only in friend mode; whether it is null decides the title action and whether stored rows
     * show at once.
     */
    private Friend friend;
    /**
     * May end up null from the store; showRemark treats null like empty.
     */
    private String remark = "";
    private TextView nameView;
    private TextView remarkView;
    private TextView orgView;
    /**
     * Owned here and read by the adapter; showRows rebuilds it.
     */
    private final List<ContactSomeOneItem> items = new ArrayList<>();
    private ContactSomeOneAdapter adapter;

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_contact_user_detail);
    }

    @Override
    protected void initWidght() {
        setTitleBack(true, 0);
        setTitleName("详细资料");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static identity outlives this screen, so it is reset before this person's answer
        // arrives.
        identity = "";
        Intent intent = getIntent();
        fromType = intent.getStringExtra("fromType");
        fromActivity = intent.getStringExtra("fromActivity");
        // 0 when the extra is missing.
        long user = intent.getLongExtra("user", 0);
        nameView = findViewById(R.id.contact_detail_name);
        remarkView = findViewById(R.id.contact_detail_remark);
        orgView = findViewById(R.id.contact_detail_org);
        adapter = new ContactSomeOneAdapter(this, items);
        ((ListView) findViewById(R.id.contact_detail_listview)).setAdapter(adapter);

        if ("friend".equals(fromType)) {
            try {
                friend = DBHelper.getInstance(this).getFriendDao().queryForId(user);
            } catch (SQLException e) {
                SeuLogUtil.error(e);
            }
            // Null when the record is gone or the query failed; either way the screen closes.
            if (friend == null) {
                toast("你们已经不是好友了");
                finish();
                return;
            }
            userId = friend.getUserId();
            remark = friend.getRemark();
            setTitleRightText("更多");
        } else {
            // In user mode the extra is the user id itself; a stored user row, if there is one,
            // gives the remark.
            userId = user;
            try {
                User row = DBHelper.getInstance(this).getUserDao().queryForId(userId);
                if (row != null) {
                    remark = row.getRemark();
                }
            } catch (SQLException e) {
                SeuLogUtil.error(e);
            }
            setTitleRightText("备注");
        }
        String userName = intent.getStringExtra("userName");
        // The name comes from the userName extra, else the friend record, else empty; loadUser
        // later replaces it.
        nameView.setText(userName != null ? userName : friend != null ? friend.getUserName() : "");
        showRemark();
        ShowHeadUtil.getInstance(this).showNormalDetailHead(String.valueOf(userId),
                (ImageView) findViewById(R.id.contact_detail_head));
        // Only a friend record carries phone and mail; in user mode the rows wait for loadUser.
        if (friend != null) {
            showRows(friend.getMobilePhone(), friend.getEmail());
        }
        // the chat entry: back to the chat it came from, else a new one
        View send = findViewById(R.id.contact_detail_send);
        // There is no chat entry on the user's own detail.
        send.setVisibility(userId != SeuMobileUtil.getCurrentUserId() ? View.VISIBLE : View.GONE);
        send.setOnClickListener(v -> {
            // Coming from DialogNewActivity, closing returns to that chat instead of opening a
            // second one.
            if ("DialogNewActivity".equals(fromActivity)) {
                finish();
                return;
            }
            Intent chat = new Intent(this, DialogPersonActivity.class);
            // Chat parties are addressed as "u:" plus the user id.
            chat.putExtra("userId", "u:" + SeuMobileUtil.getCurrentUserId());
            chat.putExtra("targetId", "u:" + userId);
            // The name shown now, which may already be the server's.
            chat.putExtra("targetName", nameView.getText().toString());
            startActivity(chat);
        });
        // Run last so the server's answer overwrites the stored values set above.
        loadUser();
    }

    private void showRemark() {
        // For example, the remark "Tom" shows "备注：Tom"; null or "" hides the row.
        remarkView.setText(remark != null && remark.length() > 0 ? "备注：" + remark : "");
        remarkView.setVisibility(remark != null && remark.length() > 0 ? View.VISIBLE : View.GONE);
    }

    private void showRows(String mobile, String email) {
        // Cleared first, since the rows are built twice (stored, then server) and would otherwise
        // double.
        items.clear();
        ContactSomeOneItem phone = new ContactSomeOneItem();
        phone.setId("mobilePhone");
        phone.setName("手机");
        phone.setType("联系方式");
        // A missing value still gives a row, with empty content.
        phone.setContent(mobile == null ? "" : mobile);
        items.add(phone);
        ContactSomeOneItem mail = new ContactSomeOneItem();
        mail.setId("email");
        mail.setName("邮箱");
        mail.setType("邮箱");
        mail.setContent(email == null ? "" : email);
        items.add(mail);
        adapter.notifyDataSetChanged();
    }

    /** The person as the portal has them now. */
    private void loadUser() {
        RequestParams params = new RequestParams();
        params.put("userId", userId);
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.LOAD_USER_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                JSONObject data = response == null ? null : response.optJSONObject("data");
                // Only result "1" with a data object is used; anything else keeps the stored
                // values on screen.
                if (data == null || !"1".equals(response.optString("result"))) {
                    return;
                }
                // Written to the static field, which outlives this screen.
                identity = data.optString("userType");
                // optString gives "" for a missing key, so a missing name blanks the one shown.
                nameView.setText(data.optString("userName"));
                orgView.setText(data.optString("orgName"));
                showRows(data.optString("mobile"), data.optString("email"));
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Other clicks are left to the base class.
        if (v.getId() != R.id.title_rightTv) {
            return;
        }
        // Friends get the settings screen (request 3004); others get the remark editor (request
        // 3003).
        if (friend != null) {
            Intent intent = new Intent(this, MoreOperationAboutFriendActivity.class);
            intent.putExtra("userId", friend.getUserId());
            intent.putExtra("fromActivity", fromActivity);
            startActivityForResult(intent, 3004);
        } else {
            Intent intent = new Intent(this, ContactMarkEditActivity.class);
            intent.putExtra("fromType", "user");
            intent.putExtra("remark", remark == null ? "" : remark);
            intent.putExtra("userId", userId);
            startActivityForResult(intent, 3003);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled screen changes nothing here.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 3004) {
            // The friendship ended there: the caller is told and this screen closes.
            if (data != null && data.getBooleanExtra("notFriend", false)) {
                setResult(RESULT_OK);
                finish();
                return;
            }
            try {
                // the friend record may have a new id (out of the blacklist), so find it by user
                friend = DBHelper.getInstance(this).getFriendDao().queryBuilder().where()
                        .eq("userId", userId).and().eq("ownerId", friend.getOwnerId()).queryForFirst();
            } catch (SQLException e) {
                SeuLogUtil.error(e);
            }
            // No record is left for this user and owner, so the screen closes.
            if (friend == null) {
                finish();
                return;
            }
            remark = friend.getRemark();
            showRemark();
            // RESULT_OK tells the caller that the remark or the friend record may have changed.
            setResult(RESULT_OK);
        } else if (requestCode == 3003 && data != null) {
            // May be null; showRemark then hides the row.
            remark = data.getStringExtra("remark");
            showRemark();
            setResult(RESULT_OK);
        }
    }
}
