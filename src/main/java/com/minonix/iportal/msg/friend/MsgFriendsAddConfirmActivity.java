/*
 * Collects the data for adding one friend and posts it. The person comes in through the userId and
 * userName extras. The group starts as -1, shown as the default group's name, and is replaced by
 * whatever MsgGroupManageActivity returns under request 3007. Tapping the right title text checks
 * the remark length, guards against a second request and posts userId, groupId and noteName. On
 * success it reloads the friend list from the network and closes with RESULT_OK.
 */
package com.minonix.iportal.msg.friend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.FriendUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SoftInputUtil;
import com.minonix.iportal.util.Urls;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Confirms adding a person (extras userId, userName, from) as a friend: an optional remark and
 * the group ("我的好友" unless another is picked); "添加" adds them and reloads the friends.
 */
public class MsgFriendsAddConfirmActivity extends SudyActivity {
    /**
     * The limit counts chars of the trimmed remark: eight pass, and nine give the "too long" toast
     * with no request.
     */
    private static final int REMARK_MAX = 8;

    private long userId;
    /**
     * -1 is sent as is when the user never opens the group picker, together with the default label
     * set in onCreate.
     */
    private long groupId = -1;
    private EditText remarkView;
    private TextView groupView;
    /**
     * Set before the post and cleared in both callbacks. While a request is open, further taps
     * return at once, so one confirm cannot post the add twice.
     */
    private boolean adding;

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_msg_friends_add_confirm);
    }

    @Override
    protected void initWidght() {
        setTitleBack(true, 0);
        setTitleName("添加好友");
        setTitleRightText("添加");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userId = getIntent().getLongExtra("userId", 0);
        ((TextView) findViewById(R.id.friend_confirm_name)).setText(getIntent().getStringExtra("userName"));
        remarkView = findViewById(R.id.friend_confirm_remark);
        remarkView.setHint(getString(R.string.tip_friend_hint));
        groupView = findViewById(R.id.friend_confirm_group);
        groupView.setText("我的好友");
        findViewById(R.id.friend_confirm_group_layout).setOnClickListener(v -> {
            Intent intent = new Intent(this, MsgGroupManageActivity.class);
            // The current groupId goes to the group screen, so it can mark the group already
            // chosen.
            intent.putExtra("needBlack", 0);
            intent.putExtra("groupId", groupId);
            startActivityForResult(intent, 3007);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3007 && resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            // The extra is read through get and String.valueOf before parsing, so a long, an int
            // or a numeric String all work. A non-numeric value would throw NumberFormatException.
            groupId = Long.parseLong(String.valueOf(data.getExtras().get("groupId")));
            groupView.setText(data.getStringExtra("groupName"));
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.title_rightTv) {
            SoftInputUtil.hideSoftInput(v);
            add();
        }
    }

    private void add() {
        String remark = remarkView.getText().toString().trim();
        if (remark.length() > REMARK_MAX) {
            toast("字数过长");
            return;
        }
        // The length check runs before the guard, so an over-long remark is refused even while a
        // request is open.
        if (adding) {
            return;
        }
        adding = true;
        RequestParams params = new RequestParams();
        params.put("userId", userId);
        params.put("groupId", groupId);
        params.put("noteName", remark);
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.AddFriend_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                adding = false;
                // Only result "1" closes the screen. Any other answer shows the server's reason
                // and leaves the form open for another try.
                if (response != null && "1".equals(response.optString("result"))) {
                    toast("添加成功");
                    FriendUtil.initFriendFomeNet(MsgFriendsAddConfirmActivity.this);
                    setResult(RESULT_OK);
                    finish();
                } else if (response != null) {
                    toast(response.optString("reason"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                adding = false;
                toast(getString(R.string.networkerror));
            }
        });
    }
}
