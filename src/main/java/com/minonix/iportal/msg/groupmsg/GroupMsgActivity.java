/*
 * Lists the current user's sent group messages. Each page is fetched from the portal, cached in
 * the local database, and then shown from what the database holds. A load calls initData, whose
 * first database read triggers getDataFromNet because queryOnNet is false. A successful response
 * is stored by InsertGroupMsgTask, which starts a second read; with queryOnNet now true, that read
 * fills the adapter. The fields page, queryOnNet, isRefresh and isRefreshing are shared by these
 * steps: pull-to-refresh and OK returns from the compose screens restart at page 1 and replace the
 * list, while load-more appends the next page.
 */
package com.minonix.iportal.msg.groupmsg;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.GroupSendMessage;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.SkinCornerButton;
import com.minonix.iportal.xlistview.XListView;
import com.minonix.iportal.xml.Dom;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the XListView listener so the list's pull-down and pull-up gestures call onRefresh
 * and onLoadMore below.
 */
public class GroupMsgActivity extends SudyActivity implements XListView.IXListViewListener {

    private XListView groupMessageListView;
    /**
     * The adapter holds this same list by reference, so the tasks change it here and then call
     * notifyDataSetChanged to redraw.
     */
    private List<GroupSendMessage> data = new ArrayList<GroupSendMessage>();// 消息
    private GroupMessageAdapter groupMessageAdapter;   //消息适配器

    /**
     * Assigned at the start of each background task; insertGroupSendMessageDB relies on it already
     * being set when it runs.
     */
    private Dao<GroupSendMessage, String> groupMsgDao;
    private DBHelper dbHelper;


    /**
     * The current user's id, used both as the opUserId of the request and as the fromUserId filter
     * of the local query.
     */
    private long myId = 0;
    private String myName = "";
    /**
     * One-based number of the next page to load; it moves forward only when a read returns rows.
     */
    private long page = 1;

    /**
     * False at the start of each load, so the first database read triggers a network fetch;
     * getDataFromNet sets it true so the read after storing shows its rows instead of fetching
     * again.
     */
    private boolean queryOnNet = false;
    /**
     * True when a load replaces the list (first load, refresh, OK return from compose), false for
     * load-more, which appends.
     */
    private boolean isRefresh = true;
    /**
     * Keeps onRefresh from starting a second refresh while one is running; stopLoading clears it.
     */
    private boolean isRefreshing = false;
    /**
     * Static, so it is shared across instances. Set by the compose screen after a send; onResume
     * then reloads from page 1 and clears it.
     */
    public static boolean needRefresh = false;  //是否需要刷新数据

    private SkinCornerButton newConstructionBtn;
    private GifMovieView emptyView;

    private DBHelper getDBHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(getApplicationContext());
        }
        return dbHelper;
    }

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_group_msg);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setToolBarColor(R.color.primaryColor);
        setTitleBack(true, R.drawable.nav_back_white);
        setTitleNameColor(ContextCompat.getColor(GroupMsgActivity.this, R.color.white));
        if (Urls.TargetType == 901) {
            setTitleName("消息平台");
        } else {
            setTitleName("群发");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 监听
        newConstructionBtn = (SkinCornerButton) findViewById(R.id.btn_new_construction);

        // The button is a third of the screen width (for example 360 px on a 1080 px wide display)
        // and 40 dp tall.
        ViewGroup.LayoutParams newConstructionBtnLayoutParams = newConstructionBtn.getLayoutParams();
        newConstructionBtnLayoutParams.width = getResources().getDisplayMetrics().widthPixels / 3;
        newConstructionBtnLayoutParams.height = UICommonUtil.dp2px(GroupMsgActivity.this, 40);
        newConstructionBtn.setLayoutParams(newConstructionBtnLayoutParams);

        newConstructionBtn.setOnClickListener(newConstructionListener);

        groupMessageListView = (XListView) findViewById(R.id.groupmessage_listView);

        groupMessageAdapter = new GroupMessageAdapter(this, data);
        groupMessageListView.setAdapter(groupMessageAdapter);
        groupMessageListView.setXListViewListener(this);
        groupMessageListView.setPullLoadEnable(true);
        groupMessageListView.setOnItemClickListener(itemClickListener);

        //获取当前登录用户
        User currentUser = SeuMobileUtil.getCurrentUser();
        // Without a logged-in user there is no id to query or request by, so the screen closes
        // before any load starts.
        if (currentUser == null) {
            finish();
            return;
        }
        myId = currentUser.getId();
        myName = currentUser.getUserName();

        //为groupMessageListView设置emptyView并获取emptyView引用
        emptyView = SeuUtil.setListGrayEmptyView(getApplicationContext(), groupMessageListView,
                R.drawable.native_app_state_loading);

        // Start state for a replacing load of page 1; needRefresh is cleared because this load
        // already covers any pending send.
        page = 1;
        queryOnNet = false;
        isRefresh = true;
        needRefresh = false;
        initData();
        // Clears the static receiver selection held by GroupMsgSelectReceiverActivity, so a new
        // compose starts with nothing selected.
        GroupMsgSelectReceiverActivity.dataOption.clear();
    }

    private void initData() {
        new ReadGroupMsgTask().execute();
    }

    /**
     * Stores a fetched page in one batch. createOrUpdate keys on the message id, so a message
     * already cached is overwritten rather than duplicated. Exceptions reach the caller.
     */
    private void insertGroupSendMessageDB(final List<GroupSendMessage> messages) throws Exception {
        groupMsgDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (GroupSendMessage message : messages) {
                    groupMsgDao.createOrUpdate(message);
                }
                return null;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result from the compose flows (request codes 3012 and 3013, started below)
        // reloads from page 1 and replaces the list.
        if (resultCode == RESULT_OK) {
            page = 1;
            queryOnNet = false;
            isRefresh = true;
            initData();
            GroupMsgSelectReceiverActivity.dataOption.clear();
        }
    }

    /**
     * Reads one page of the current user's messages from the database, newest first by timeStamp;
     * on any error it yields an empty list.
     */
    class ReadGroupMsgTask extends AsyncTask<Object, Integer, List<GroupSendMessage>> {
        @Override
        protected List<GroupSendMessage> doInBackground(Object... params) {
            List<GroupSendMessage> groupList = new ArrayList<GroupSendMessage>();
            try {
                groupMsgDao = getDBHelper().getGroupMsgDao();
                QueryBuilder<GroupSendMessage, String> groupMsgQueryBuilder = groupMsgDao.queryBuilder();
                groupMsgQueryBuilder.orderBy("timeStamp", false);
                groupMsgQueryBuilder.limit((long) SettingManager.PageSize);
                // The offset skips earlier pages: with a page size of 20, page 1 starts at row 0
                // and page 3 at row 40.
                groupMsgQueryBuilder.offset((long) ((page - 1) * SettingManager.PageSize));
                groupMsgQueryBuilder.where().eq("fromUserId", myId);
                groupList = groupMsgQueryBuilder.query();
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            return groupList;
        }

        @Override
        protected void onPostExecute(List<GroupSendMessage> result) {
            // On the first pass of a load the local rows are discarded and the same page is
            // requested from the network; the second pass, after storing, shows the database rows.
            if (!queryOnNet) {
                //从网络中获取更多数据
                getDataFromNet();
            } else {
                if (isRefresh) {   //若为刷新，先清空数据再添加
                    data.clear();
                    groupMessageAdapter.notifyDataSetChanged();
                }
                // page moves on only when rows arrived, so an empty page is asked for again by the
                // next load-more.
                if (result.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                    data.addAll(result);
                    page += 1;
                } else {
                    // With no rows, the empty view swaps its loading animation for the no-chat
                    // image.
                    emptyView.setMovieResource(R.drawable.no_chat);
                }
                // A short page means the end was reached, so load-more stays off until onRefresh
                // turns it back on.
                if (result.size() < SettingManager.PageSize) {
                    groupMessageListView.setPullLoadEnable(false);
                }
                groupMessageAdapter.notifyDataSetChanged();
                stopLoading();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Writes a fetched page to the database on a background thread, then starts the read that
     * displays it. Storage errors are only logged, so the read still runs and shows whatever the
     * table holds.
     */
    class InsertGroupMsgTask extends AsyncTask<Object, Integer, List<GroupSendMessage>> {
        @Override
        protected List<GroupSendMessage> doInBackground(Object... params) {
            List<GroupSendMessage> data = (List<GroupSendMessage>) params[0];
            try {
                groupMsgDao = getDBHelper().getGroupMsgDao();
                // A replacing load empties the whole table first, so page 1 shows only what the
                // portal just returned; load-more keeps the earlier pages.
                if (isRefresh) {
                    TableUtils.clearTable(getDBHelper().getConnectionSource(),
                            GroupSendMessage.class);
                }
                insertGroupSendMessageDB(data);
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            return data;
        }

        @Override
        protected void onPostExecute(List<GroupSendMessage> result) {

            // queryOnNet is already true at this point, so this read fills the list instead of
            // fetching again.
            new ReadGroupMsgTask().execute();

            super.onPostExecute(result);
        }
    }

    /** The list's refresh and load-more indicators stop, and a later pull may refresh again. */
    private void stopLoading() {
        groupMessageListView.stopLoadMore();
        groupMessageListView.stopRefresh();
        isRefreshing = false;
    }

    // 从网络获取更多数据
    private void getDataFromNet() {
        queryOnNet = true;
        RequestParams params = new RequestParams();
        params.put("act", "list");
        params.put("pageSize", SettingManager.PageSize);
        params.put("page", page);
        params.put("opUserId", myId);
        params.setNeedLogin(true);
        // Only a result of "1" continues the load; any other result or a parse error stops the
        // indicators and leaves the list unchanged.
        SeuHttpClient.getClient().post(Urls.GroupSend_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        if (response.getString("result").equals("1")) {
                            JSONArray dataArray = response.getJSONArray("data");
                            List<GroupSendMessage> groups = new ArrayList<GroupSendMessage>();
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject dataJson = dataArray.getJSONObject(i);
                                GroupSendMessage group = new GroupSendMessage();
                                group.setId(dataJson.getString("messageId"));
                                // Channels and recipients are kept as JSON array text; recipients
                                // are later passed unchanged to the resend screen as receivers.
                                group.setChannels(dataJson.getJSONArray("channels").toString());
                                // the portal sends the content URL-encoded; it is kept as typed
                                group.setContent(URLDecoder.decode(dataJson.getString("content"), "utf-8"));
                                group.setRecipients(dataJson.getJSONArray("recipients").toString());
                                // fromUserId is set to this user's id so the local query's
                                // fromUserId filter finds these rows.
                                group.setFromUserId(myId + "");
                                group.setFromUserName(myName);
                                group.setSendAuthor(dataJson.getString("sendAuthor"));
                                group.setTimeStamp(dataJson.getLong("timeStamp"));
                                groups.add(group);
                            }
                            // Storing and display continue on the background task; the indicators
                            // stop when its read finishes.
                            new InsertGroupMsgTask().execute(groups);
                        } else {
                            stopLoading();
                            SeuLogUtil.error(TAG, response.getString("reason"));
                        }
                    } catch (JSONException | UnsupportedEncodingException e) {
                        stopLoading();
                        SeuLogUtil.error(e);
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                // The refresh flag is reset and the list's loading indicators are stopped here.
                stopLoading();
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver selection is reset each time this screen comes back to the front.
        GroupMsgSelectReceiverActivity.dataOption.clear();
        // A send brings this screen back (CLEAR_TOP|SINGLE_TOP) with needRefresh set.
        if (needRefresh) {
            needRefresh = false;
            // Reloads from page 1 through the same path as pull-to-refresh.
            onRefresh();
        }
    }

    // 下拉刷新
    @Override
    public void onRefresh() {
        // A refresh already in progress is not restarted; load-more is turned back on because the
        // new first page may be full.
        if (!isRefreshing) {
            isRefreshing = true;
            page = 1;
            isRefresh = true;
            queryOnNet = false;
            groupMessageListView.setPullLoadEnable(true);
            initData();
        }
    }

    // 加载更多
    @Override
    public void onLoadMore() {
        // Appends the next page; page already points past the last page shown.
        isRefresh = false;
        queryOnNet = false;
        initData();
    }

    /**
     * 群发适配器
     */
    private class GroupMessageAdapter extends BaseAdapter {
        private List<GroupSendMessage> data;// 类型安全的消息列表
        private Context ctx;
        private LayoutInflater inflater;

        public GroupMessageAdapter(Context context, List<GroupSendMessage> msgList) {
            ctx = context;
            data = msgList;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, not message ids; the click handler reads the message id from the
            // item itself.
            return position;
        }

        @Override
        public View getView(int position, View conView, ViewGroup parent) {
            final GroupSendMessage item = (GroupSendMessage) getItem(position);
            ViewHolder holder = null;
            // A row is inflated only when no view is recycled; the ViewHolder keeps its child
            // views so findViewById runs only at inflation.
            if (conView == null) {
                conView = inflater.inflate(R.layout.item_msg_group_message,
                        null);
                holder = new ViewHolder();
                holder.sendTime = (TextView) conView
                        .findViewById(R.id.send_time);
                holder.sender = (TextView) conView.findViewById(R.id.sender);
                holder.receiver = (TextView) conView
                        .findViewById(R.id.receiver);
                holder.content = (TextView) conView.findViewById(R.id.content);
                holder.stateView = (TextView) conView
                        .findViewById(R.id.view_group_msg_state);
                holder.sendAgain = (TextView) conView
                        .findViewById(R.id.send_group_msg_again);
                conView.setTag(holder);
            } else {
                holder = (ViewHolder) conView.getTag();
            }

            holder.sendTime.setText(DateUtil.getDateStr2(DateUtil.convertLongToDate(item.getTimeStamp())));
            holder.receiver.setText(item.getNamesFromAddress());
            // HTML becomes plain text, rewritten on the item itself; other content is stored as
            // typed (decoded when a fetched page is stored) and shown as it is.
            if (item.getContent().startsWith("<html>")) {
                Dom dm = new Dom();
                item.setContent(dm.domParser(item.getContent()).getTextContent());
            }
            holder.content.setText(item.getContent());
            // The sender line is the address-derived name followed by the stored sender name, with
            // no separator.
            holder.sender.setText(item.getNameFromAddress() + item.getFromUserName());

            holder.stateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //查看群发状态
                }
            });
            holder.stateView.setVisibility(View.GONE);
            // A new listener is set on every bind, so a recycled row resends its current item.
            // Request code 3013 brings an OK result back to onActivityResult, which reloads the
            // list.
            holder.sendAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ctx,
                            GroupMsgEditContentActivity.class);
                    intent.putExtra("fromType", "sendAgain");
                    intent.putExtra("sender", item.getSendAuthor());
                    intent.putExtra("receivers", item.getRecipients());
                    intent.putExtra("receiversName", item.getNamesFromAddress());
                    startActivityForResult(intent, 3013);
                }
            });

            return conView;
        }

        private class ViewHolder {
            TextView sendTime;
            TextView sender;
            TextView receiver;
            TextView content;
            TextView stateView;
            TextView sendAgain;
        }
    }

    /* 新建立项 */
    private View.OnClickListener newConstructionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Request code 3012; an OK result reloads the list in onActivityResult.
            startActivityForResult(new Intent(GroupMsgActivity.this,
                            GroupMsgSelectRolesActivity.class),
                    3012);
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // MainActivity's static login flag is saved with this screen's state and written back on
        // restore, so it survives the process being recreated.
        outState.putBoolean("isLogin", MainActivity.isLogin);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        MainActivity.isLogin = savedInstanceState.getBoolean("isLogin");
    }

    // 群发item点击事件，打开该条群发的详情（getItemAtPosition 跳过列表头）
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            Object item = parent.getItemAtPosition(position);
            // Positions that do not map to a message, such as the list's header or footer, are
            // ignored.
            if (item instanceof GroupSendMessage) {
                startActivity(new Intent(GroupMsgActivity.this, GroupMsgDetailActivity.class)
                        .putExtra("gid", ((GroupSendMessage) item).getId()));
            }
        }

    };

}
