/*
 * Lets the user search their friends by name, pinyin, login name or remark, and open a friend's
 * detail page. onCreate logs an analytics event, wires the views and attaches a TextWatcher that
 * reruns initData on every non-empty edit. An optional searchContent extra is copied into the
 * field, which fires that watcher and so runs the first search at once. initData refills the
 * shared friendList and merges head results into map. The inner MsgFriendsSearchAdapter renders
 * friendList and reads map for each row's head image. Tapping a row passes that friend's user name
 * and record id to ContactUserDetailActivity.
 */
package com.minonix.iportal.msg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.view.CircleImageView;
import com.umeng.analytics.MobclickAgent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 搜索更多好友
 */
public class MsgFriendsSearchActivity extends SudyActivity {

    /**
     * Cached by getHelper after the first lookup.
     */
    private DBHelper dbHelper;
    private Dao<Friend, Long> friendDao;

    /**
     * Shared by reference with the adapter and read by the item click listener, so a list position
     * maps straight to an entry here.
     */
    private List<Friend> friendList = new ArrayList<>();
    @SuppressLint("UseSparseArrays")
    private Map<Long, ShowHeadResult> map = new HashMap<>();
    private MsgFriendsSearchAdapter msgFriendsSearchAdapter;
    private EditText searchEditText;
    private TextView emptyView;

    private LinearLayout clearsell;
    private ListView friendSearchListView;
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
        map1.put("className", "MsgFriendsSearchActivity");
        map1.put("eventId", "searchFri");
        map1.put("value", "搜索更多好友");
        MobclickAgent.onEventObject(this, "searchFri", map1);
        setContentView(R.layout.activity_msg_friends_search);

        searchEditText = (EditText) findViewById(R.id.search_editText);

        clearsell = (LinearLayout) findViewById(R.id.clear_sc);
        clearsell.setOnClickListener(clearListener);
        clearsell.setVisibility(View.GONE);

        friendSearchListView = (ListView) findViewById(R.id.friend_search_listview);
        msgFriendsSearchAdapter = new MsgFriendsSearchAdapter(this, friendList);
        friendSearchListView.setAdapter(msgFriendsSearchAdapter);

        cancelSearchImageView = (ImageView) findViewById(R.id.cancel_search_img);
        // Looked up before any text is set on the field, so the watcher can use emptyView even
        // when the searchContent extra triggers it below.
        emptyView = (TextView) findViewById(R.id.empty_friend_search);

        cancelSearchImageView.setOnClickListener(view -> finish());
        searchEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                //监听内容变化实时更新用户列表
                if (s.toString().length() > 0) {
                    // Any non-empty text, even only spaces, shows the clear button; the trimmed
                    // text is what initData searches for.
                    clearsell.setVisibility(View.VISIBLE);
                    initData(searchEditText.getText().toString().trim());
                    msgFriendsSearchAdapter.notifyDataSetChanged();
                } else {
                    // Empty field: hide the results and the clear button, and blank the empty
                    // view's text instead of showing the no-results message.
                    friendSearchListView.setVisibility(View.GONE);
                    clearsell.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setText("");
                }
            }
        });
        // position indexes friendList, the same list the adapter renders.
        friendSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
                Intent intent = new Intent(MsgFriendsSearchActivity.this, ContactUserDetailActivity.class);
                intent.putExtra("fromType", "friend");// 好友
                intent.putExtra("fromActivity", "friendManage");
                intent.putExtra("userName", friendList.get(position).getUserName());
                // The extra named user carries the Friend record id, not its userId.
                intent.putExtra("user", friendList.get(position).getId());// 记录好友记录id
                startActivity(intent);
            }
        });
        //获取发起搜索前输入的搜索内容
        if (getIntent().getStringExtra("searchContent") != null) {
            // setText fires afterTextChanged, so a non-empty extra runs the search straight away.
            searchEditText.setText(getIntent().getStringExtra("searchContent"));
            //将焦点光标移动到最后一位
            Editable editable = searchEditText.getText();
            // The instanceof check guards the cast before the cursor is placed after the last
            // character, e.g. at index 5 for a five-character query.
            if (editable instanceof Spannable){
                Selection.setSelection((Spannable) editable, editable.length());
            }
        }
    }

    private View.OnClickListener clearListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            searchEditText.setText("");
        }
    };

    /**
     * 按姓名、拼音、登录名或备注查询好友,然后展示
     */
    private void initData(String pattern) {
        // friendList is cleared first. For an empty pattern the query is skipped, friendsList
        // stays empty and the no-results branch runs, showing 无结果.
        friendList.clear();
        try {
            dbHelper = getHelper();
            friendDao = dbHelper.getFriendDao();
            QueryBuilder<Friend, Long> queryUser = friendDao.queryBuilder();
            List<Friend> friendsList = new ArrayList<>();
            if (!pattern.equals("")) {
                // A friend of the current user matches if the pattern is a substring of any of the
                // four columns.
                friendsList = queryUser.where().like("userName", "%" + pattern + "%").or().like("pinyin", "%" + pattern + "%").or().like("loginName", "%" + pattern + "%").or().like("remark", "%" + pattern + "%").and().eq("ownerId", SeuMobileUtil.getCurrentUserId()).query();
            }
            if (friendsList != null && friendsList.size() > 0) {
                friendList.addAll(friendsList);
                // get head img
                String[] queryIds = new String[friendList.size()];
                // Head-query ids are the friends' userId values turned into strings, in friendList
                // order.
                for (int i = 0; i < friendList.size(); i++) {
                    queryIds[i] = friendList.get(i).getUserId() + "";
                }
                // putAll replaces any earlier result for the same key and keeps all others.
                map.putAll(ShowHeadUtil.getInstance(getApplicationContext()).queryShowHeadResult(queryIds));
                friendSearchListView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            } else {

                friendSearchListView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText("无结果");
            }
        } catch (SQLException e) {
            // On a database error the exception is logged and neither view's visibility is
            // changed.
            e.printStackTrace();
            SeuLogUtil.error(e);
        }

    }

    /**
     * 好友列表展示，含头像和名称
     */
    @SuppressLint("InflateParams")
    public class MsgFriendsSearchAdapter extends BaseAdapter {
        /**
         * Holds the activity's friendList itself, so refills there appear after
         * notifyDataSetChanged.
         */
        private List<Friend> data;
        private LayoutInflater inflater;
        private Context ctx;

        public MsgFriendsSearchAdapter(Context context, List<Friend> f) {
            this.ctx = context;
            this.data = f;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int arg0) {
            return data.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            // Uses the Friend record id as the row id.
            return data.get(arg0).getId();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Reuses a recycled row and its ViewHolder when one is given, otherwise inflates
            // item_msg_friendmanage; the holder is stored in the tag at the end so the next
            // recycle finds it.
            Friend f = (Friend) getItem(position);
            ViewHolder holder;
            if (view == null) {
                // Inflated with a null parent, the case the InflateParams suppression on the class
                // covers.
                view = inflater.inflate(R.layout.item_msg_friendmanage, null);
                holder = new ViewHolder();
                holder.selectButton = (ImageView) view.findViewById(R.id.selectButton);
                holder.friendImg = (CircleImageView) view.findViewById(R.id.friend_img);
                holder.friendName = (TextView) view.findViewById(R.id.friend_name);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // The select button in this row layout is always hidden in search results.
            holder.selectButton.setVisibility(View.GONE);
            // The remark wins over the user name; e.g. remark "A" with user name "B" shows "A".
            if (f.getRemark() != null && !f.getRemark().equals("")) {
                holder.friendName.setText(f.getRemark());
            } else if (f.getUserName() != null && !f.getUserName().equals("")) {
                holder.friendName.setText(f.getUserName());
            }
            // The head result is looked up by userId and is null until initData has stored one for
            // that id; showListHead also gets the id itself.
            ShowHeadUtil.getInstance(ctx).showListHead(map.get(f.getUserId()), holder.friendImg, f.getUserId());
            view.setTag(holder);
            return view;
        }

        private class ViewHolder {
            ImageView selectButton;
            CircleImageView friendImg;
            TextView friendName;
        }
    }

}
