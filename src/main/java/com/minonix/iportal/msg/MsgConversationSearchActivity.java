/*
 * Searches the current user's stored conversations by target name as the user types, and shows the
 * matches with head images. onCreate logs an analytics event, binds the views and attaches a
 * TextWatcher. On each edit, the watcher either runs initData on the trimmed text or, when the
 * field is empty, hides the list and the clear button. initData refills the shared fcons list in
 * place and merges head results into map. Both collections were handed to the ConversationAdapter,
 * so the adapter is only notified after each refill, not rebuilt.
 */
package com.minonix.iportal.msg;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.umeng.analytics.MobclickAgent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MsgConversationSearchActivity extends SudyActivity {

    /**
     * Fetched lazily through getHelper and reused for every query.
     */
    private DBHelper dbHelper;
    private Dao<Conversation, Long> conversationDao;
    /**
     * Backing list shared with msgMainAdapter; initData clears and refills it in place so the
     * adapter keeps reading the same reference.
     */
    private List<Conversation> fcons = new ArrayList<>();
    /**
     * Head results shared with the adapter; entries are only added through putAll, so results from
     * earlier searches stay in it.
     */
    @SuppressLint("UseSparseArrays")
    private Map<Long, ShowHeadResult> map = new HashMap<>();
    private ConversationAdapter msgMainAdapter;
    private EditText searchEditText;
    private TextView emptyView;

    private LinearLayout clearsell;
    private ListView conversationSearchListView;
    private ImageView cancelSearchImageView;

    /**
     * Returns the cached DBHelper, asking DBHelper.getInstance for it on first use only.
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
        Map<String, Object> map1 = new HashMap<>();
        map1.put("className", "MsgConversationSearchActivity");
        map1.put("eventId", "searchCon");
        map1.put("value", "搜索会话列表页面");
        MobclickAgent.onEventObject(this, "searchCon", map1);
        setContentView(R.layout.activity_msg_conversation_search);
        SeuUtil.hideActionBar(this);
        searchEditText = (EditText) findViewById(R.id.search_editText);
        // When Urls.TargetType is 329 the hint text is replaced; otherwise the layout's own hint
        // stays.
        if (Urls.TargetType == 329) {
            searchEditText.setHint("好友搜索");
        }
        conversationSearchListView = (ListView) findViewById(R.id.friend_search_listview);
        msgMainAdapter = new ConversationAdapter(this, fcons, map);
        conversationSearchListView.setAdapter(msgMainAdapter);
        cancelSearchImageView = (ImageView) findViewById(R.id.cancel_search_img);
        cancelSearchImageView.setOnClickListener(v -> finish());
        // The watcher uses clearsell and emptyView, which are assigned further down; this works
        // because afterTextChanged only fires on later edits, after onCreate has finished.
        searchEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // The length check uses the untrimmed text, so input of only spaces takes this
                // branch and reaches initData with an empty pattern, which then hides the list.
                if (s.toString().length() > 0) {

                    clearsell.setVisibility(View.VISIBLE);

                    initData(searchEditText.getText().toString().trim());
                    // Needed after initData because fcons was changed in place rather than
                    // replaced.
                    msgMainAdapter.notifyDataSetChanged();

                } else {

                    conversationSearchListView.setVisibility(View.GONE);
                    clearsell.setVisibility(View.GONE);

                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setText("");
                }
            }
        });
        emptyView = (TextView) findViewById(R.id.empty_friend_search);
        emptyView.setOnClickListener(v -> finish());

        clearsell = (LinearLayout) findViewById(R.id.clear_sc);
        // Clearing only empties the field; the watcher's empty branch then resets the views.
        clearsell.setOnClickListener(clearListener);
        clearsell.setVisibility(View.GONE);

        SeuUtil.setListEmptyView(getApplicationContext(), conversationSearchListView, R.drawable.no_person);

    }

    private View.OnClickListener clearListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            searchEditText.setText("");
        }
    };

    /**
     * Replaces fcons with conversations whose targetName contains pattern and whose userId equals
     * the Address string built from "u" and the current user id, then chooses between list and
     * empty view. For example, pattern "ab" becomes the LIKE pattern "%ab%". An empty pattern only
     * clears the list and shows the empty view.
     */
    private void initData(String pattern) {
        fcons.clear();
        if (pattern.equals("")) {
            conversationSearchListView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            try {
                dbHelper = getHelper();
                conversationDao = dbHelper.getConversationDao();
                QueryBuilder<Conversation, Long> queryCons = conversationDao.queryBuilder();
                List<Conversation> fs = new ArrayList<Conversation>();
                if (!pattern.equals("")) {
                    fs = queryCons.where().like("targetName", "%" + pattern + "%").and().eq("userId", new Address("u", "" + SeuMobileUtil.getCurrentUserId()).toString()).query();
                }
                if (fs != null && fs.size() > 0) {
                    fcons.addAll(fs);
                    // get head img
                    String[] queryIds = new String[fcons.size()];
                    // One head-query id per result, taken from the path of the Address parsed from
                    // that conversation's targetId, in the same order as fcons.
                    for (int i = 0; i < fcons.size(); i++) {
                        Address addr = new Address(fcons.get(i).getTargetId());
                        queryIds[i] = addr.getPath();
                    }
                    map.putAll(ShowHeadUtil.getInstance(getApplicationContext()).queryShowHeadResult(queryIds));
                    conversationSearchListView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    conversationSearchListView.setVisibility(View.GONE);
                    emptyView.setText("无结果");
                }
            } catch (SQLException e) {
                // If the query throws, the error is logged and neither view's visibility is
                // changed.
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
        }
    }

}
