/*
 * Shows who has read a notice in a group. On create it posts boxId and noticeId from the intent to
 * the portal. On a result of "1" it appends the unread members and then the read ones to two
 * parallel lists. ReaderAdapter draws one row per member from those lists, with the name, a read
 * or unread label and the avatar looked up by userId, and a count line above gives both totals. A
 * network failure shows a toast; a rejected answer is only logged, and the list stays empty.
 */
package com.minonix.iportal.msg.notice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Who of the group has read a notice and who has not (extras boxId, noticeId): the members who
 * have not read it first.
 */
public class DialogClusterNoticeReadDetailActivity extends SudyActivity {

    /**
     * members and read are parallel lists: read[i] says whether members[i] has read the notice,
     * and add always appends to both, so they stay the same length.
     */
    private final List<JSONObject> members = new ArrayList<>();
    private final List<Boolean> read = new ArrayList<>();
    private ReaderAdapter adapter;
    private TextView countView;

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_msg_group_notice_read);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleBack(true, R.drawable.nav_back_white);
        setTitleName("阅读情况");
        setTitleNameColor(ContextCompat.getColor(this, R.color.white));
        setToolBarColor(R.color.primaryColor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        countView = findViewById(R.id.msg_notice_read_count);
        ListView listView = findViewById(R.id.msg_notice_read_listview);
        adapter = new ReaderAdapter();
        listView.setAdapter(adapter);

        RequestParams params = new RequestParams();
        params.put("boxId", getIntent().getStringExtra("boxId"));
        params.put("noticeId", getIntent().getStringExtra("noticeId"));
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.GROUP_QUERY_NOTICE_READ_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // A missing data object and any result other than "1" both end here, logging the
                // portal's reason, or "no answer" when the response is null.
                JSONObject data = response == null ? null : response.optJSONObject("data");
                if (data == null || !"1".equals(response.optString("result"))) {
                    SeuLogUtil.error(TAG, response == null ? "no answer" : response.optString("reason"));
                    return;
                }
                JSONArray unreaders = data.optJSONArray("unReaders");
                JSONArray readers = data.optJSONArray("readers");
                // The order of these two calls sets the row order, and the read flags are added in
                // the same order.
                add(unreaders, false);
                add(readers, true);
                // The counts come from the arrays themselves, and a missing array counts as zero;
                // for example, no unReaders and three readers gives "0人未读，3人已读".
                countView.setText((unreaders == null ? 0 : unreaders.length()) + "人未读，"
                        + (readers == null ? 0 : readers.length()) + "人已读");
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                toast(getString(R.string.networkerror));
            }
        });
    }

    /**
     * A null array adds nothing, because the loop condition tests it before every step.
     */
    private void add(JSONArray list, boolean hasRead) {
        for (int i = 0; list != null && i < list.length(); i++) {
            members.add(list.optJSONObject(i));
            read.add(hasRead);
        }
    }

    class ReaderAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return members.size();
        }

        @Override
        public Object getItem(int position) {
            return members.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows carry no id of their own, so the position is used.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Only a null view is inflated; a recycled row is fully rebound, because name, label
            // and avatar are all set below.
            if (view == null) {
                view = LayoutInflater.from(DialogClusterNoticeReadDetailActivity.this)
                        .inflate(R.layout.item_msg_group_notice_read, parent, false);
            }
            JSONObject member = members.get(position);
            ((TextView) view.findViewById(R.id.msg_notice_reader_name)).setText(member.optString("userName"));
            ((TextView) view.findViewById(R.id.msg_notice_reader_state)).setText(read.get(position) ? "已读" : "未读");
            ShowHeadUtil.getInstance(DialogClusterNoticeReadDetailActivity.this)
                    .showListHead(null, (ImageView) view.findViewById(R.id.msg_notice_reader_head), member.optLong("userId"));
            return view;
        }
    }
}
