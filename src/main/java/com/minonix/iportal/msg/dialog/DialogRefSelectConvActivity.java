/*
 * Lets the user pick where to forward a chat message passed in as the "refChat" extra. It loads
 * the current user's conversations on a background task and shows them through
 * DialogRefSelectConvAdapter, and it offers friends, clusters and search entries that all carry
 * refChat along. The fcons list and the static map are shared by reference with the adapter, so
 * the load task fills them in place and then notifies the adapter. Confirming a conversation opens
 * MsgChatActivity with the target and refChat, while leaving through back or the title back button
 * deletes refChat from the chat table first.
 */
package com.minonix.iportal.msg.dialog;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.msg.cluster.MsgClusterActivity;
import com.minonix.iportal.msg.friend.SelectFriendFromGroupActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.FriendUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.xlistview.SimpleScrollListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * 选择转发消息会话
 */
@SuppressLint("UseSparseArrays")
public class DialogRefSelectConvActivity extends SudyActivity {
    /**
     * Fetched lazily by getHelper; only the background load asks for it.
     */
    private DBHelper dbHelper;

    private SimpleScrollListView convListView;
    private LinearLayout friendsLayout;
    private LinearLayout clustersLayout;
    private DialogRefSelectConvAdapter msgMainAdapter;
    private String userId;
    private LinearLayout searchLayout;

    private Dao<Conversation, Long> conDao;
    /**
     * Handed to the adapter at creation, so it must be changed in place and never reassigned, or
     * the list view would keep showing the old list.
     */
    private List<Conversation> fcons = new ArrayList<Conversation>();

    /**
     * Message being forwarded; read from the launching intent and passed on to every screen opened
     * from here.
     */
    Chat refChat;
    //判断是否是本地聊天
    int isNative;

    /**
     * Static, so cached head results outlive this activity and are shared by every instance; the
     * adapter reads this same map, keyed by conversation target id.
     */
    public static Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();//聊天人员信息

    private DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(this);
        }
        return dbHelper;
    }

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_select_conv_ref_msg);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleName("发送到");
        setTitleBack(false, R.drawable.nav_back_white);
        setTitleNameColor(ContextCompat.getColor(this, R.color.white));
        setToolBarColor(R.color.primaryColor);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_back) {
            exitActivity();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The caller must supply extras: if getExtras() is null this line throws
        // NullPointerException, and an absent isNative reads as 0.
        refChat = (Chat) intent.getExtras().get("refChat");
        isNative = intent.getExtras().getInt("isNative");


        searchLayout = (LinearLayout) findViewById(R.id.search_layout);
        searchLayout.setOnClickListener(searchFriendListener);

        convListView = (SimpleScrollListView) findViewById(R.id.ref_msg_select_conv_listview);

        friendsLayout = (LinearLayout) findViewById(R.id.ref_msg_select_my_friends_layout);
        clustersLayout = (LinearLayout) findViewById(R.id.ref_msg_select_my_clusters_layout);
        // The clusters entry is shown only when the stored flag is exactly "1"; null or any other
        // value hides it.
        String isClusterOpen = PreferenceUtil.getInstance(this).queryPersistSysString("clusterIsOpen");
        if (isClusterOpen != null && isClusterOpen.equals("1")) {
            clustersLayout.setVisibility(View.VISIBLE);
        } else {
            clustersLayout.setVisibility(View.GONE);
        }
        msgMainAdapter = new DialogRefSelectConvAdapter(this, fcons, map);
        convListView.setAdapter(msgMainAdapter);
        convListView.setOnItemClickListener((view1, view, position, id) -> {
            // Position indexes fcons directly, which matches the rows because the adapter uses the
            // same list.
            final Conversation conversation = fcons.get(position);
            // Nothing happens until the user confirms; the array carries the prompt with the
            // target name and the "发送" label.
            AlertDialogUtil.confirm(activity, new AlertDialogUtil.SOnClickListener() {
                @Override
                public void onPositiveButtonClick() {
                    Intent intent = new Intent(DialogRefSelectConvActivity.this, MsgChatActivity.class);
                    // targetAddress carries the full target id string, while targetId carries only
                    // its Address path.
                    intent.putExtra("targetAddress", conversation.getTargetId().toString());
                    intent.putExtra("targetId", new Address(conversation.getTargetId()).getPath());
                    intent.putExtra("targetName", conversation.getTargetName());
                    intent.putExtra("targetIsGroup", conversation.getIsGroup());
                    intent.putExtra("targetIsGroupBox", conversation.getIsGroupBox());
                    intent.putExtra("refChat", refChat);
                    startActivity(intent);
                    DialogRefSelectConvActivity.this.finish();
                    activity.finish();
                }
            }, new String[]{"发送到  " + conversation.getTargetName(), "", "发送"});
        });

        // Concatenation turns the id into a string; the query later prefixes it with "u:".
        userId = SeuMobileUtil.getCurrentUserId() + "";
        // Starts the load after the adapter is attached, so onPostExecute only needs to notify it.
        initData();

        friendsLayout.setOnClickListener(view -> {
            FriendUtil.initFriendFomeNet(activity);
            Intent intent1 = new Intent(activity, SelectFriendFromGroupActivity.class);
            intent1.putExtra("refChat", refChat);
            startActivity(intent1);
        });
        clustersLayout.setOnClickListener(view -> {
            Intent intent12 = new Intent(activity, MsgClusterActivity.class);
            intent12.putExtra("refChat", refChat);
            startActivity(intent12);
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        exitActivity();
    }

    /**
     * Removes the pending refChat row before closing; a SQLException is logged and the activity
     * still finishes.
     */
    private void exitActivity() {
        try {
            DBHelper.getInstance(DialogRefSelectConvActivity.this).getChatDao().delete(refChat);
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        finish();
    }

    private void initData() {
        // On API 16 and above each load runs on its own new cached thread pool; older versions use
        // AsyncTask's default execute.
        if (Build.VERSION.SDK_INT >= 16) {
            new MyReadConversationTask().executeOnExecutor(Executors.newCachedThreadPool());
        } else {
            new MyReadConversationTask().execute();
        }
    }

    class MyReadConversationTask extends AsyncTask<Object, Integer, List<Conversation>> {

        @Override
        protected List<Conversation> doInBackground(Object... params) {
            List<Conversation> cons = new ArrayList<Conversation>();
            try {
                // Also stored in the activity field as a side effect.
                conDao = getHelper().getConversationDao();
                QueryBuilder<Conversation, Long> conQB = conDao.queryBuilder();
                conQB.orderBy("timeStamp", false);
                // Conditions cover rows owned by "u:" plus userId whose targetId starts with "u:",
                // joined by or with group-box rows flagged "1" for the same user; results come
                // newest timeStamp first.
                conQB.where().eq("userId", "u:" + userId).and().like("targetId", "u:%").or().eq("isGroupBox", "1").and().eq("userId", "u:" + userId);


                cons = conQB.query();
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            return cons;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<Conversation> result) {
            // Runs on the UI thread, where the adapter reads fcons, so the list is cleared and
            // refilled here rather than in doInBackground.
            fcons.clear();
            for (Conversation conversation : result) {
                fcons.add(conversation);
            }
            // personids is index-aligned with fcons and holds only each target's Address path.
            String[] personids = new String[fcons.size()];
            for (int i = 0; i < fcons.size(); i++) {
                personids[i] = new Address(fcons.get(i).getTargetId()).getPath();
            }
//        	服务器读取头像 + 头像为友的姓名缓存
            map.putAll(ShowHeadUtil.getInstance(DialogRefSelectConvActivity.this).queryShowHeadResult(personids));
            // Redraws once both the list and the head map are updated.
            msgMainAdapter.notifyDataSetChanged();
            super.onPostExecute(result);
        }
    }

    private View.OnClickListener searchFriendListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Hidden while the search screen is up; onResume shows it again on return.
            searchLayout.setVisibility(View.GONE);
            Intent intent = new Intent(DialogRefSelectConvActivity.this, DialogRefSearchActivity.class);
            intent.putExtra("refChat", refChat);
            startActivity(intent);
            // Custom transition resources replace the default activity animation.
            overridePendingTransition(R.anim.push_bottom_in, R.anim.hold);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        searchLayout.setVisibility(View.VISIBLE);
    }
}
