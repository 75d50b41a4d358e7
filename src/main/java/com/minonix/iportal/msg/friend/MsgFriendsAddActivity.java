/*
 * Searches users by a keyword and, when a result is tapped, asks the server whether that person is
 * already a friend. A search posts the keyword and rebuilds two parallel lists from the returned
 * array: the raw user objects and the row texts shown by an ArrayAdapter. A tap reads the user's
 * id and name at the same index and calls checkFriend. Its answer either shows a message, asks for
 * confirmation first, or opens the confirm screen through confirmAdd.
 */
package com.minonix.iportal.msg.friend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SoftInputUtil;
import com.minonix.iportal.util.Urls;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Add a friend: finds people by name or login name on the server; a person who is not a friend
 * yet (or is in the blacklist) goes on to MsgFriendsAddConfirmActivity.
 */
public class MsgFriendsAddActivity extends SudyActivity {
    private EditText keywordView;
    private TextView emptyView;
    /**
     * users and rows are kept index for index: the text at position i describes users.get(i),
     * which the item click relies on.
     */
    private final List<JSONObject> users = new ArrayList<>();
    private final List<String> rows = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_msg_friends_add);
    }

    @Override
    protected void initWidght() {
        setTitleBack(true, 0);
        setTitleName("添加好友");
        setTitleRightText("查找");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        keywordView = findViewById(R.id.friend_add_keyword);
        emptyView = findViewById(R.id.friend_add_empty);
        ListView listView = findViewById(R.id.friend_add_listview);
        // The adapter is given the rows list itself, so search fills rows in place and only needs
        // notifyDataSetChanged rather than a new adapter.
        adapter = new ArrayAdapter<>(this, R.layout.item_msg_search_text, rows);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            JSONObject user = users.get(position);
            // optLong and optString give 0 and "" when a field is missing, so such a row still
            // reaches checkFriend with those values.
            checkFriend(user.optLong("id"), user.optString("userName"));
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.title_rightTv) {
            SoftInputUtil.hideSoftInput(v);
            // The keyword is trimmed, so input made only of spaces counts as empty and sends no
            // request.
            search(keywordView.getText().toString().trim());
        }
    }

    private void search(String keyword) {
        if (keyword.length() == 0) {
            toast("请输入姓名或账号");
            return;
        }
        RequestParams params = new RequestParams();
        params.put("keyword", keyword);
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.SearchFriendUser_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Old results are cleared only when an answer arrives. A failed search keeps the
                // previous list on screen and only shows the network error.
                users.clear();
                rows.clear();
                JSONArray data = response == null ? null : response.optJSONArray("data");
                for (int i = 0; data != null && i < data.length(); i++) {
                    JSONObject u = data.optJSONObject(i);
                    users.add(u);
                    // Each row reads as the user name followed by the organisation name in
                    // full-width parentheses.
                    rows.add(u.optString("userName") + "（" + u.optString("orgName") + "）");
                }
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                toast(getString(R.string.networkerror));
            }
        });
    }

    /** A friend already: say so (from the blacklist it may be added again); else confirm the add. */
    private void checkFriend(final long userId, final String userName) {
        RequestParams params = new RequestParams();
        params.put("userId", userId);
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.Check_Friend_By_Id_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (response == null) {
                    return;
                }
                // A result of "1" means a friend record was returned, and "0" does nothing. Any
                // other result is taken as no friendship and opens the confirm screen directly.
                String result = response.optString("result");
                if ("1".equals(result)) {
                    JSONObject data = response.optJSONObject("data");
                    // A record with groupId -10 is not reported as an existing friend; the user
                    // must first accept the dialog, and only then does the add go on.
                    if (data != null && data.optLong("groupId") == -10) {
                        AlertDialogUtil.confirm(activity, new AlertDialogConfirmListener() {
                            @Override
                            public void onConfirm() {
                                confirmAdd(userId, userName);
                            }
                        }, new String[]{"该人员已经在你的黑名单中，是否继续添加好友？"});
                    } else {
                        toast("你们已经是好友");
                    }
                } else if (!"0".equals(result)) {
                    confirmAdd(userId, userName);
                }
            }
        });
    }

    /**
     * The extras here are the ones MsgFriendsAddConfirmActivity reads in onCreate. "from" names
     * this screen as the caller.
     */
    private void confirmAdd(long userId, String userName) {
        Intent intent = new Intent(this, MsgFriendsAddConfirmActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("userName", userName);
        intent.putExtra("from", "MsgFriendsAddActivity");
        startActivity(intent);
    }
}
