/*
 * Shows the signed-in user's conversation list and keeps it current. A fetch starts when the view
 * is created, when the fragment is shown or resumed, on pull-to-refresh, and on a push broadcast.
 * When an HttpQueryConvsEvent arrives, MyReadConversationTask reads the local conversation table
 * newest first, filtered by MainActivity.From_Type, and refills the shared conversations list.
 * Incoming chat messages are merged into that same list in place. A right-swipe delete removes the
 * row at once, and local rows are deleted once the server confirms. Every list change ends in
 * reRendering, which swaps between the list and the empty layout on the UI thread.
 */
package com.minonix.iportal.msg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.luck.picture.lib.decoration.WrapContentLinearLayoutManager;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.event.ConversationDeleEvent;
import com.minonix.iportal.event.HttpQueryConvsEvent;
import com.minonix.iportal.event.ReceiveChatMsgEvent;
import com.minonix.iportal.event.RefreshMainActivityEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.service.xmpp.MNotification;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.FriendUtil;
import com.minonix.iportal.util.MessageSaveUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.umeng.analytics.MobclickAgent;
import com.yanzhenjie.recyclerview.OnItemMenuClickListener;
import com.yanzhenjie.recyclerview.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeMenuItem;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import cz.msebera.android.httpclient.Header;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageFragment extends SudyFragment implements OnItemMenuClickListener {
    /**
     * Label passed to MobclickAgent page start and end. It is set in onViewCreated, which the
     * fragment lifecycle runs before onResume reads it.
     */
    private String mPageName;

    private SmartRefreshLayout smartRefreshLayout;
    private SwipeRecyclerView msgRecyclerView;
    private LinearLayout emptyLinearLayout;
    /**
     * The single list shared with MessageAdapter, which is handed this same object in initViews.
     * Every mutation happens on the main thread, in onPostExecute, in the MAIN-mode subscribers or
     * in the swipe-menu click.
     */
    private List<Conversation> conversations = new ArrayList<Conversation>();
    private MessageAdapter messageAdapter;
    private TextView rightText;

    /**
     * Checked and set by mPushReceiver. Nothing in this class clears it, so once set, later
     * broadcasts are ignored.
     */
    boolean isRequesting = false;

    private BroadcastReceiver mPushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isRequesting) {
                isRequesting = true;
                // Broadcasts arrive on the main looper by default, but the fetch is still posted
                // through runOnUiThread so it always runs on the UI thread.
                activity.runOnUiThread(() -> getMsgFromNet());
            }
        }
    };

    /**
     * Adds exactly one item, to the right menu of every row. onItemClick treats a click in the
     * right direction as a delete. The 65dp width is converted to pixels for the current screen,
     * and the height fills the row.
     */
    private SwipeMenuCreator swipeMenuCreator = (leftMenu, rightMenu, viewType) -> {
        SwipeMenuItem swipeMenuItem = new SwipeMenuItem(activity)
                .setBackground(R.color.frominfo_bg)
                .setImage(R.drawable.index_delete)
                .setText("删除")
                .setTextColor(getResources().getColor(R.color.forget_pws))
                .setWidth(UICommonUtil.dp2px(activity, 65))
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        rightMenu.addMenuItem(swipeMenuItem);
    };

    public static MessageFragment newInstance() {
        return new MessageFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so subscriptions survive view recreation
        // for as long as the fragment instance lives.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_message, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Map<String, Object> msgMap = new HashMap<>();
        msgMap.put("className", "MessageFragment");
        msgMap.put("eventId", "msg");
        msgMap.put("value", "消息模块");
        MobclickAgent.onEventObject(activity,"msg",msgMap);
        // Always yields "fragment 1", formatted with the default locale.
        mPageName = String.format(Locale.getDefault(), "fragment %d", 1);

        // Views and the adapter must exist before the first fetch, because the results are
        // rendered into them. On first display, onResume requests again after this call.
        initViews(view);
        getMsgFromNet();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Fires only on show and hide transactions, and the list is refetched only when the
        // fragment becomes visible.
        if (!hidden) {
            getMsgFromNet();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(mPageName);
        // With no current user there is no fetch, and notifications and the current-conversation
        // marker are left as they are.
        if (SeuMobileUtil.getCurrentUser() != null) {
            getMsgFromNet();
            MNotification.clearNotification(activity);
            MessageSaveUtil.setCurrentConversation("", "");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(mPageName);
    }

    @Override public void
    onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


    /**
     * 对话被删除后重新渲染列表
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void ConversationDeleEvent(ConversationDeleEvent event) {
        // Only type 1 redraws. The list itself is not changed here, so the redraw shows whatever
        // the list already holds.
        if (event.type == 1) {
            reRendering();
        }
    }

    /**
     * 网络拿到对话列表后，更新界面
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void HttpQueryConvsEvent(HttpQueryConvsEvent event) {
        // Each event starts a fresh database read on a new cached pool. The task's result replaces
        // the whole list in onPostExecute.
        new MyReadConversationTask().executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * 收到消息，更新列表
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void ReceiveChatMsgEvent(ReceiveChatMsgEvent event) {
        // The filter mirrors MyReadConversationTask's query. For From_Type 2 it drops targets
        // starting with "u:", the literal target "b:0", and other users. For From_Type 3 it drops
        // "b:" targets and other users. Any other From_Type accepts everything.
        Conversation temp = event.conv;
        // 过滤聊天记录
        if (MainActivity.From_Type == 2) {
            if (temp.getTargetId().startsWith("u:")) {
                return;
            }
            if (temp.getTargetId().equals("b:0")) {
                return;
            }
            // userId is compared with the string form of the current user's Address built with
            // kind "u".
            if (!temp.getUserId().equals(new Address("u", String.valueOf(SeuMobileUtil.getCurrentUserId())).toString())) {
                return;
            }
        } else if (MainActivity.From_Type == 3) {
            if (temp.getTargetId().startsWith("b:")) {
                return;
            }
            if (!temp.getUserId().equals(new Address("u", String.valueOf(SeuMobileUtil.getCurrentUserId())).toString())) {
                return;
            }
        }
        //判断对话列表中是否已有该对话，若有，删除之
        for (int i = 0; i < conversations.size(); i++) {
            Conversation conv = conversations.get(i);
            if (conv.getTargetId().equals(temp.getTargetId()) && conv.getUserId().equals(temp.getUserId())) {
                conversations.remove(i);
                break;
            }
        }
        // 流程消息置顶时，新对话排在其后
        if (Urls.TargetType == 329 && conversations.size() > 0
                && conversations.get(0).getTargetName().equals("流程消息")) {
            conversations.add(1, temp);
        } else {
            conversations.add(0, temp);
        }
        //重新渲染
        reRendering();

    }




    private void initViews(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar_img);

        // The toolbar is visible only for TargetType 201 here, but it is forced visible again
        // below for 901.
        if (Urls.TargetType == 201) {
            toolbar.setVisibility(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
        }

        msgRecyclerView = view.findViewById(R.id.msg_recy);
        emptyLinearLayout = view.findViewById(R.id.msg_empty_layout);

        LinearLayout searchLayout = view.findViewById(R.id.search_layout);
        TextView searchMsgText = view.findViewById(R.id.search_msg);
        // The search entry is hidden for TargetType 901 and 201. For 329 only its label text
        // changes.
        if ((Urls.TargetType == 901) || Urls.TargetType == 201) {
            searchLayout.setVisibility(View.GONE);
        }
        if (Urls.TargetType == 329) {
            searchMsgText.setText("好友搜索");
        }

        smartRefreshLayout = view.findViewById(R.id.pull_to_refresh);
        // Only pull-to-refresh is used. reRendering calls finishRefresh to stop the spinner after
        // each redraw.
        smartRefreshLayout.setEnableLoadMore(false);

        msgRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(activity));
        messageAdapter = new MessageAdapter(activity, conversations);
        msgRecyclerView.setSwipeMenuCreator(swipeMenuCreator);
        msgRecyclerView.setOnItemMenuClickListener(this);
        msgRecyclerView.setAdapter(messageAdapter);

        // Only for TargetType 901 is rightText assigned, and only then does getRolesDeptFromNet
        // run to update it.
        if (Urls.TargetType == 901) {
            toolbar.setVisibility(View.VISIBLE);
            TextView allMsgText = view.findViewById(R.id.title_actionbar_nsg_all);
            rightText = view.findViewById(R.id.right_actionbar_text_base_2);

            allMsgText.setOnClickListener(allMsgListener);
            rightText.setOnClickListener(rightListener);

            // A cache entry younger than DateUtil's window is reused. A stored "1" shows the
            // button, and null or any other value hides it while keeping its space. An older entry
            // triggers a network check instead.
            if (DateUtil.isInTwentyMinutes(PreferenceUtil.getInstance(activity).queryCacheUserLong("group_message_time"))) {
                String result = PreferenceUtil.getInstance(activity).queryCacheUserString("group_message_value");
                if (result != null && result.equals("1")) {
                    rightText.setVisibility(View.VISIBLE);
                } else {
                    rightText.setVisibility(View.INVISIBLE);
                }
            } else {
                getRolesDeptFromNet();
            }
        }
        smartRefreshLayout.setOnRefreshListener(refreshLayout -> getMsgFromNet());

        searchLayout.setOnClickListener(view12 ->
                startActivity(new Intent(activity, MsgConversationSearchActivity.class)));
    }

    /**
     * 网络请求最新的消息数据
     */
    final void getMsgFromNet() {
        // Only sends the request, with the current user id as a string. The UI is updated later,
        // through the HttpQueryConvsEvent handler.
        ChatOperationUtil.httpQueryCons(activity, String.valueOf(SeuMobileUtil.getCurrentUserId()));
    }

    /**
     * 从网络上获取当前用户的部门身份，结果为1时显示右上角按钮
     */
    private void getRolesDeptFromNet() {
        // Posts type=0 with login required. Success and failure both call
        // FriendUtil.initFriendFomeNet before the superclass handler.
        RequestParams params = new RequestParams();
        params.put("type", "0");
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(activity, Urls.RoleDepartment_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FriendUtil.initFriendFomeNet(activity);
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                FriendUtil.initFriendFomeNet(activity);
                if (response != null) {
                    String result = null;
                    try {
                        result = response.getString("result");

                        // Only a "1" result refreshes the cached timestamp. Any other result
                        // stores the value alone, so the cache age still comes from the last "1".
                        // A missing "result" throws JSONException, which is logged and leaves
                        // visibility unchanged.
                        if (result.equals("1")) {
                            rightText.setVisibility(View.VISIBLE);
                            PreferenceUtil.getInstance(activity).saveCacheUser("group_message_time", System.currentTimeMillis());
                            PreferenceUtil.getInstance(activity).saveCacheUser("group_message_value", result);
                        } else {
                            rightText.setVisibility(View.INVISIBLE);
                            PreferenceUtil.getInstance(activity).saveCacheUser("group_message_value", result);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        SeuLogUtil.error(e);
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }
        });
    }


    /**
     * 请求删除整个对话函数
     */
    private void deleteMsgFromNet(final String _userId, final String _targetId) {
        // The row has already been removed from the list by onItemClick. If the server answers
        // anything but "1", only the reason is logged and the local rows stay, so the conversation
        // returns on the next database reload.
        RequestParams params = new RequestParams();
        params.put("ownerId", _userId);
        params.put("targetId", _targetId);
        SeuHttpClient.getClient().post(Urls.DELETE_SESSION_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    String result;
                    try {
                        result = response.getString("result");
                        if (result.equals("1")) {
                            deleteConFromLocal(_userId, _targetId);
                        } else {
                            SeuLogUtil.error("TAG", Urls.DELETE_SESSION_URL + response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }
        });
    }


    /**
     * 删除本地的对话
     */
    private void deleteConFromLocal(String userId, String targetId) {
        try {
            // Uses raw SQL with bound parameters. The conversation row goes first, and chat
            // messages are deleted only if that statement does not throw.
            DBHelper.getInstance(activity).getConversationDao().executeRaw("delete from t_m_conversation where userId=? and targetId=? ", userId, targetId);
            deleteMsgFromLocal(userId, targetId);
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }

    /**
     * 删除本地的消息
     */
    private void deleteMsgFromLocal(String userId, String targetId) {
        try {
            // The argument order is swapped on purpose to match the columns: chatterId takes
            // targetId and myId takes userId. A successful delete redraws the list and posts
            // RefreshMainActivityEvent.
            DBHelper.getInstance(activity).getChatDao().executeRaw("delete from t_m_chat where chatterId=? and myId=?", targetId, userId);
            reRendering();
            EventBus.getDefault().post(new RefreshMainActivityEvent());
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }


    /**
     * 重新渲染
     */
    public void reRendering() {

        // Posted to the UI thread so it can be called from HTTP callbacks or other threads. A null
        // or empty list shows the empty layout, and otherwise the list is shown.
        activity.runOnUiThread(() -> {
            if (conversations == null || conversations.size() == 0) {
                msgRecyclerView.setVisibility(View.GONE);
                emptyLinearLayout.setVisibility(View.VISIBLE);
            } else {
                emptyLinearLayout.setVisibility(View.GONE);
                msgRecyclerView.setVisibility(View.VISIBLE);
            }
            smartRefreshLayout.finishRefresh();
            messageAdapter.notifyDataSetChanged();
        });
    }


    @Override
    public void onItemClick(SwipeMenuBridge menuBridge, int adapterPosition) {
        // The menu is closed first so the row does not stay open after removal. adapterPosition
        // indexes conversations directly. The row is removed and animated out before the server
        // replies to deleteMsgFromNet.
        menuBridge.closeMenu();
        int direction = menuBridge.getDirection();
        if (direction == SwipeRecyclerView.RIGHT_DIRECTION) {
            Conversation conv = conversations.get(adapterPosition);
            deleteMsgFromNet(conv.getUserId(), conv.getTargetId());
            conversations.remove(adapterPosition);
            messageAdapter.notifyItemRemoved(adapterPosition);
        }
    }


    private View.OnClickListener allMsgListener = view -> {
    };

    /**
     * 分组消息右上角位置按钮
     */
    private View.OnClickListener rightListener = view -> {
    };

    /**
     * 异步读取对话表所有内容
     */
    class MyReadConversationTask extends AsyncTask<Object, Integer, List<Conversation>> {
        /**
         * Runs on a worker thread. The query is ordered by timeStamp descending and restricted to
         * the current user's Address. From_Type 2 adds "b:%" targets other than the "b" Address
         * with id "0". From_Type 3 adds "u:%" targets, and From_Type 1 or any other value adds no
         * target filter.
         */
        protected List<Conversation> doInBackground(Object... params) {
            List<Conversation> result = new ArrayList<>();
            try {
                //按照时间倒序输出
                QueryBuilder<Conversation, ?> qb = DBHelper.getInstance(activity).getConversationDao().queryBuilder();
                qb.orderBy("timeStamp", false);

                //消息分组，MsgGroupFragment只显示b消息，MsgChatFragment只显示U消息
                if (MainActivity.From_Type == 2) {
                    qb.where().like("targetId", "b:%").and().ne("targetId",
                            new Address("b", "0").toString()).and().eq("userId",
                            new Address("u", "" + SeuMobileUtil.getCurrentUserId()).toString());
                } else if (MainActivity.From_Type == 1) {
                    qb.where().eq("userId", new Address("u", "" + SeuMobileUtil.getCurrentUserId()).toString());
                } else if (MainActivity.From_Type == 3) {
                    qb.where().like("targetId", "u:%").and().eq("userId",
                            new Address("u", "" + SeuMobileUtil.getCurrentUserId()).toString());
                } else {
                    qb.where().eq("userId", new Address("u", "" + SeuMobileUtil.getCurrentUserId()).toString());
                }
                // Any exception leaves result as the empty list, which onPostExecute renders as
                // the empty layout.
                result = qb.query();
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            return result;
        }

        /**
         * 该方法运行在UI线程中
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * 该方法运行在UI线程中
         */
        @Override
        protected void onPostExecute(List<Conversation> result) {
            super.onPostExecute(result);
            // The list is cleared and rebuilt in query order. With TargetType 329, each "流程消息"
            // conversation is moved to the front. Example: [A(t=30), 流程消息(t=20), B(t=10)] becomes
            // [流程消息, A, B]. If several match, the last one read ends up first.
            conversations.clear();
            for (Conversation con : result) {
                // 流程消息置顶
                if (Urls.TargetType == 329 && con.getTargetName().equals("流程消息")) {
                    conversations.add(0, con);
                } else {
                    conversations.add(con);
                }
            }
            reRendering();
        }
    }


}
