/*
 * Each change of the search text runs search, which queries the current user's friends in the
 * store and refills two parallel lists, the friends and their labels, shown through a plain
 * ArrayAdapter. The same call decides which of the list, the empty text, the "more" entry and the
 * clear button show. Tapping a row opens ContactUserDetailActivity in friend mode; the "more"
 * entry hands the trimmed text to MsgFriendsSearchActivity.
 */
package com.minonix.iportal.msg;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.stmt.Where;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Search of the contacts tab: the first friends whose name, login name or remark holds the text,
 * and an entry to the full friend search (MsgFriendsSearchActivity). A friend opens their detail.
 */
public class MsgContactsSearchActivity extends SudyActivity {
    /**
     * At most this many matches are listed; the rest are reached through the "more" entry.
     */
    private static final int SHOWN = 3;

    private EditText searchEditText;
    private ListView listView;
    private TextView emptyView;
    private TextView moreView;
    /**
     * Parallel to names: index i of both lists is the same friend, so a row position indexes
     * friends directly.
     */
    private final List<Friend> friends = new ArrayList<>();
    /**
     * Row labels shown by the adapter: the remark when one is set, else the user name.
     */
    private final List<String> names = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_contacts_search);
        searchEditText = findViewById(R.id.search_editText);
        listView = findViewById(R.id.friend_search_listview);
        emptyView = findViewById(R.id.empty_friend_search);
        moreView = findViewById(R.id.search_more_friends);
        adapter = new ArrayAdapter<>(this, R.layout.item_msg_search_text, names);
        listView.setAdapter(adapter);
        findViewById(R.id.cancel_search_img).setOnClickListener(v -> finish());
        findViewById(R.id.clear_sc).setOnClickListener(v -> searchEditText.setText(""));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Friend friend = friends.get(position);
            Intent intent = new Intent(this, ContactUserDetailActivity.class);
            intent.putExtra("fromType", "friend");
            intent.putExtra("fromActivity", "friendManage");
            intent.putExtra("userName", friend.getUserName());
            // The friend record's id, as the detail screen expects with fromType "friend".
            intent.putExtra("user", friend.getId());
            startActivity(intent);
        });
        moreView.setOnClickListener(v -> {
            Intent intent = new Intent(this, MsgFriendsSearchActivity.class);
            // The trimmed text goes to the full search as its starting query.
            intent.putExtra("searchContent", searchEditText.getText().toString().trim());
            startActivity(intent);
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit re-runs the whole query; trimming makes "  " search like "".
                search(s.toString().trim());
            }
        });
        // Sets the empty state's visibility before anything is typed.
        search("");
    }

    private void search(String text) {
        // Both lists are cleared together to keep them parallel.
        friends.clear();
        names.clear();
        if (text.length() > 0) {
            try {
                // The text may match anywhere in a column: "li" becomes "%li%".
                String like = "%" + text + "%";
                // The owner condition keeps other users' friend rows out; the three columns are
                // OR-ed inside it.
                Where<Friend, Long> where = DBHelper.getInstance(this).getFriendDao().queryBuilder().where();
                where.and(where.eq("ownerId", SeuMobileUtil.getCurrentUserId()),
                        where.or(where.like("userName", like), where.like("loginName", like), where.like("remark", like)));
                List<Friend> found = where.query();
                // All matches are read, then the first SHOWN are kept: 5 found gives 3 rows, 2
                // found gives 2.
                for (Friend f : found.subList(0, Math.min(SHOWN, found.size()))) {
                    friends.add(f);
                    names.add(f.getRemark() != null && f.getRemark().length() > 0 ? f.getRemark() : f.getUserName());
                }
            } catch (SQLException e) {
                // A failing query leaves both lists empty, shown as no result.
                SeuLogUtil.error(e);
            }
        }
        adapter.notifyDataSetChanged();
        // With no text the list hides and the empty view shows blank; with text and no match it
        // reads "无结果".
        listView.setVisibility(friends.isEmpty() ? View.GONE : View.VISIBLE);
        moreView.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(friends.isEmpty() ? View.VISIBLE : View.GONE);
        emptyView.setText(text.length() > 0 && friends.isEmpty() ? "无结果" : "");
        // The clear button shows only while there is text.
        findViewById(R.id.clear_sc).setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
