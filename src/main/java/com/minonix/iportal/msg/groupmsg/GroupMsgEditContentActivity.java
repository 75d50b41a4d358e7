/*
 * Lets the user write one message to many receivers and post it to the server, then saves the
 * server's record locally. The chosen receivers live in the static list
 * GroupMsgSelectReceiverActivity.dataOption, which this screen and the receiver picker both read
 * and change. onCreate reads the intent extras, adds the receivers from the extras to that list
 * for a "sendAgain" start, draws the receivers and asks the server which channels the sender may
 * use. The send button gets its listener only after that channel request succeeds.
 * sendGroupMessageNet then builds a JSON body from the selected channels, the receivers, the
 * sender and the text.
 */
package com.minonix.iportal.msg.groupmsg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.contact.ContactItem;
import com.minonix.iportal.db.contact.Department;
import com.minonix.iportal.db.msg.ChannelItem;
import com.minonix.iportal.db.msg.GroupSendMessage;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.AndroidBug5497Workaround;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.FixGridLayout;
import com.minonix.iportal.view.GroupMessageReceiverEditLayout;
import com.minonix.iportal.view.GroupMessageReceiverTipLayout;
import com.minonix.iportal.view.HorizontalListView;

import cz.msebera.android.httpclient.Header;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupMsgEditContentActivity extends SudyActivity {

    /**
     * Built over the same channelList instance, so clearing and refilling channelList and then
     * calling notifyDataSetChanged updates the horizontal row.
     */
    private HorizontalListViewGroupMsgEditAdapter gmeAdapter;

    private ImageView addReceiverView;
    private ImageView addReceiverViewToo;
    private EditText messageContentTxt;

    private TextView sendMessageTxt;
    private LinearLayout cascadeLayout;
    private LinearLayout noDataReceiversLayout;
    private LinearLayout receiversLayout;
    private FixGridLayout receiverLayout;
    private TextView receiverEndView;

    private HorizontalListView mHorizontalListViewGroupView;

    /**
     * Filled by getPerChannelFromNet and never reassigned, because the adapter holds this exact
     * list; each item's select flag decides whether its id is sent.
     */
    private List<ChannelItem> channelList = new ArrayList<ChannelItem>();

    private ChannelItem currentChItem;

    /**
     * Trimmed text taken when send is tapped; the success callback reads it again to store the
     * content locally.
     */
    private String sendContent = "";
    private String receiverItem;
    private DBHelper dbHelper;
    /**
     * JSON array text from the "receivers" extra; it is parsed only when fromType is "sendAgain".
     */
    private String receivers;
    /**
     * Sender tag of the form prefix:(id)name; subStr takes the id between the parentheses and
     * split(":")[0] gives the prefix. sendGroupMessageNet replaces it when a current department
     * applies.
     */
    private String sendAuthor;
    /**
     * Stays null only when the intent has no extras; a bundle without the key gives "".
     * sendGroupMessageNet reads the current department only when this is null, while
     * getPerChannelFromNet reads it whenever this is not "sendAgain".
     */
    private String fromType;

    private long loginID;
    private String loginName;

    /**
     * Sent to the server as "type" and to the picker: 1 for a department sender, 0 for a personal
     * one (id -1 or prefix uc_u).
     */
    private int type_send = 0;
    /**
     * Department id, or the id parsed from sendAuthor; -1 marks a personal sender.
     */
    private long sendId = 0;
    /**
     * True while the expanded receiver list is shown in place of the collapsed summary;
     * loadViewReceivers keeps this state across refreshes.
     */
    private boolean openCloseState = false;
    /**
     * Guards against a double send; it is set false when a send starts and set back to true only
     * when the request fails or the server does not report success.
     */
    private boolean clickable = true;

    /**
     * Looked up once on first use; only the success path of a send needs it.
     */
    private DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(this);
        }
        return dbHelper;
    }

    /**
     * Both add buttons open the same picker, and tapping the collapsed summary tries to expand it.
     */
    private void loadView() {
        mHorizontalListViewGroupView = findViewById(R.id.horizontallistview_group_msg);

        initHorizontalListView();
        sendMessageTxt = findViewById(R.id.send_receiver_txtview);
        messageContentTxt = findViewById(R.id.group_msg_content);
        cascadeLayout = findViewById(R.id.cascade_layout);
        noDataReceiversLayout = findViewById(R.id.nodata_receivers_layout);
        receiversLayout = findViewById(R.id.data_receiver_layout);
        addReceiverView = findViewById(R.id.add_receiver_view);
        addReceiverView.setOnClickListener(addReceiverListener);
        addReceiverViewToo = findViewById(R.id.add_receiver_view_too);
        addReceiverViewToo.setOnClickListener(addReceiverListener);
        receiverLayout = findViewById(R.id.reciver_layout_view);
        receiverEndView = findViewById(R.id.receiver_end_view);
        noDataReceiversLayout.setOnClickListener(changeStateListener);

        // Giving focus to the message editor always collapses the receiver list back to the
        // summary and clears openCloseState.
        messageContentTxt.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                openCloseState = false;
                noDataReceiversLayout.setVisibility(View.VISIBLE);
                receiversLayout.setVisibility(View.GONE);
            }
        });

    }

    private void initHorizontalListView() {
        gmeAdapter = new HorizontalListViewGroupMsgEditAdapter(activity, channelList);
        mHorizontalListViewGroupView.setAdapter(gmeAdapter);
        // A tap flips the channel's select flag in place; sendGroupMessageNet later reads the
        // flags to build the "channels" array.
        mHorizontalListViewGroupView.setOnItemClickListener((parent, view, position, id) -> {
            currentChItem = channelList.get(position);
            currentChItem.setSelect(!currentChItem.isSelect());
            gmeAdapter.notifyDataSetChanged();
        });
    }

    @Override
    public void onBackPressed() {
        // Moves focus off the editor first, so the keyboard can be hidden through the focused
        // view's window token.
        messageContentTxt.clearFocus();
        sendMessageTxt.requestFocus();
        if (getCurrentFocus() != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus()
                    .getWindowToken(), 0);

        }
        // exitActivity clears the shared receiver list, so the next edit starts with no receivers.
        exitActivity();
    }

    private View.OnClickListener changeStateListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Expands only when at least one receiver exists; with none, the tap does nothing.
            if (GroupMsgSelectReceiverActivity.dataOption != null && GroupMsgSelectReceiverActivity.dataOption.size() > 0) {
                openCloseState = true;
                noDataReceiversLayout.setVisibility(View.GONE);
                receiversLayout.setVisibility(View.VISIBLE);
                messageContentTxt.clearFocus();
                sendMessageTxt.requestFocus();
                if (getCurrentFocus() != null) {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus()
                            .getWindowToken(), 0);
                }

            }
        }
    };

    private View.OnClickListener addReceiverListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            messageContentTxt.clearFocus();
            sendMessageTxt.requestFocus();
            Intent intent = new Intent(GroupMsgEditContentActivity.this, GroupMsgSelectReceiverActivity.class);
            // sendId and type_send tell the picker which sender domain to list receivers for.
            intent.putExtra("sendId", sendId);
            intent.putExtra("type_send", type_send);
            // The request code 3047 must match the check in onActivityResult, or the picked
            // receivers are not redrawn there.
            startActivityForResult(intent, 3047);
        }
    };

    private View.OnClickListener sendMessageListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Checks run in order: at least one receiver, non-empty trimmed text, then at most 500
            // characters (501 is rejected), and only then the double-send guard.
            sendContent = messageContentTxt.getText().toString().trim();
            if (GroupMsgSelectReceiverActivity.dataOption.size() == 0) {
                toast("请选择收信人");
                return;
            }
            if ("".equals(sendContent)) {
                toast(getResources().getString(R.string.tip_gmsg_nocontent));
                return;
            }
            if (sendContent.length() > 500) {
                toast("输入的长度超过最大长度");
                return;
            }
            // The first tap clears clickable and sends; more taps are ignored until a failure or a
            // non-success result sets it back.
            if (clickable) {
                clickable = false;
            } else {
                return;
            }
            sendGroupMessageNet();
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // onResume also reloads the receivers, so the list is redrawn each time the screen returns
        // to the front.
        if (resultCode == RESULT_OK && requestCode == 3047) {
            loadViewReceivers();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        loadViewReceivers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadViewReceivers();
    }


    /**
     * 读取值
     */
    private void initReceiverDataSendAgain() {
        // Each array element is passed as a string to the ContactItem constructor and appended to
        // the shared list. Entries already there stay, and on bad JSON the items added before the
        // error are kept and the error is logged.
        JSONArray receiversArray;
        try {
            receiversArray = new JSONArray(receivers);
            for (int i = 0; i < receiversArray.length(); i++) {

                String reveiverTxt = receiversArray.getString(i);
                ContactItem contactItem = new ContactItem(reveiverTxt);
                GroupMsgSelectReceiverActivity.dataOption.add(contactItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }

    }

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_group_msg_sending);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleBack(false, R.drawable.nav_back_white);
        setTitleName("群发");
        setTitleNameColor(ContextCompat.getColor(this, R.color.white));
        setToolBarColor(R.color.primaryColor);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                exitActivity();
                break;
            default:
                break;
        }
    }

    /**
     * loadView must come before the receiver drawing, which uses its views. Receivers from the
     * extras are added before loadViewReceiversInit so they show at once, and the channel fetch
     * runs last because it reads fromType and sendAuthor.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        AndroidBug5497Workaround.assistActivity(this);
        loadView();
        Intent intent = getIntent();
        Bundle bundle = null;
        if (intent != null) {
            bundle = intent.getExtras();
        }
        if (bundle != null) {
            // A missing extra becomes "" rather than null.
            sendAuthor = (bundle.getString("sender") != null) ? bundle.getString("sender") : "";
            receivers = (bundle.getString("receivers") != null) ? bundle.getString("receivers") : "";
            fromType = (bundle.getString("fromType") != null) ? bundle.getString("fromType") : "";
        }
        User user = SeuMobileUtil.getCurrentUser();
        // Without a logged-in user the screen closes before any network request.
        if (user == null) {
            finish();
            return;
        }
        loginID = user.getId();
        loginName = user.getUserName();

        if (fromType != null && fromType.equals("sendAgain")) {
            initReceiverDataSendAgain();
        }
        loadViewReceiversInit();
        getPerChannelFromNet();
    }


    /**
     * Rebuilds every chip from scratch: the tip view is added first, then one chip per entry in
     * the shared list. A delete removes its entry from the list and calls this method again.
     */
    private void refreshLayout() {

        receiverLayout.removeAllViews();

        GroupMessageReceiverTipLayout tipView = new GroupMessageReceiverTipLayout(this);
        receiverLayout.addView(tipView);

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < GroupMsgSelectReceiverActivity.dataOption.size(); i++) {


            final int index = i;
            ContactItem contactItem = (ContactItem) GroupMsgSelectReceiverActivity.dataOption.get(i);
            GroupMessageReceiverEditLayout receiver = new GroupMessageReceiverEditLayout(this);
            String name = "";
            // The prefix label depends on the contact type; a type outside these four gets no
            // prefix.
            if (contactItem.getType().equals("uc_g")) {
                name = "组:";
            } else if (contactItem.getType().equals("uc_c")) {
                name = "联系人:";
            } else if (contactItem.getType().equals("uc_b")) {
                name = "消息盒:";
            } else if (contactItem.getType().equals("uc_a")) {
                name = "地址簿:";
            }
            // A name equal to the literal text "null" is replaced by the id, so a uc_g item with
            // id 42 shows as the group label followed by "(42)".
            if (contactItem.getName().equals("null")) {
                name += "(" + contactItem.getId() + ")";
            } else {
                name += contactItem.getName();
            }
            if (contactItem.isCascade()) {
                name += "(级联)";//级联
            }
            receiver.setNameText(name);


            receiver.setGroupMessageReceiverDeleteListener(() -> {
                // Ignores the delete when its captured index is not below the current child count,
                // which the inline note ties to repeated taps.
                if (index >= receiverLayout.getChildCount()) //防止连点
                    return ;

                receiverLayout.removeViewAt(index);
                GroupMsgSelectReceiverActivity.dataOption.remove(index);
                refreshLayout();
            });


            receiverLayout.addView(receiver);
            // Names are joined with a trailing comma that is cut off below: names A and B give
            // "A,B," and show as "A,B".
            sb.append(contactItem.getName() + ",");
        }

        if (sb.length() > 0) {

            receiverEndView.setText(sb.substring(0, sb.length() - 1));

        } else {
            // With no receivers left, the template text returns and the view collapses.
            receiverEndView.setText(getResources().getString(R.string.receiver_template));
            noDataReceiversLayout.setVisibility(View.VISIBLE);
            receiversLayout.setVisibility(View.GONE);
            openCloseState = false;
        }

    }

    /**
     * Unlike loadViewReceivers, this always starts collapsed, whatever openCloseState held before.
     */
    private void loadViewReceiversInit() {
        if (GroupMsgSelectReceiverActivity.dataOption != null && GroupMsgSelectReceiverActivity.dataOption.size() > 0) {
            refreshLayout();

        } else {
            receiverEndView.setText(getResources().getString(R.string.receiver_template));
        }

        noDataReceiversLayout.setVisibility(View.VISIBLE);
        receiversLayout.setVisibility(View.GONE);
        openCloseState = false;
    }


    /**
     * Called from onResume, onNewIntent and onActivityResult; with receivers it keeps the current
     * expanded or collapsed state, and with none it forces the collapsed state.
     */
    private void loadViewReceivers() {
        if (GroupMsgSelectReceiverActivity.dataOption != null && GroupMsgSelectReceiverActivity.dataOption.size() > 0) {
            refreshLayout();
            if (openCloseState) {
                noDataReceiversLayout.setVisibility(View.GONE);
                receiversLayout.setVisibility(View.VISIBLE);
            } else {
                noDataReceiversLayout.setVisibility(View.VISIBLE);
                receiversLayout.setVisibility(View.GONE);
            }
        } else {
            receiverEndView.setText(getResources().getString(R.string.receiver_template));
            openCloseState = false;
            noDataReceiversLayout.setVisibility(View.VISIBLE);
            receiversLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Only channels whose select flag is set are sent; if none are selected, "channels" is an
     * empty array.
     */
    private void sendGroupMessageNet() {
        RequestParams params = new RequestParams();
        JSONObject sendMessageObj = new JSONObject();
        JSONArray channelsArray = new JSONArray();
        for (ChannelItem channel : channelList) {
            if (channel.isSelect()) {
                channelsArray.put(channel.getId());
            }
        }
        try {
            sendMessageObj.put("channels", channelsArray);
        } catch (JSONException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }

        List<ContactItem> dataOption = GroupMsgSelectReceiverActivity.dataOption;
        JSONArray recipients = new JSONArray();
        for (ContactItem contcat : dataOption) {
            // Recipient strings take the form type:name for email and sms, and type:(id)name for
            // other types, with ":r" added when cascade is set. For example, a cascading uc_g item
            // with id 7 named Staff becomes "uc_g:(7)Staff:r".
            if (contcat.getType().equals("email") || contcat.getType().equals("sms")) {
                receiverItem = contcat.getType() + ":" + contcat.getName();
            } else {
                receiverItem = contcat.getType() + ":(" + contcat.getId() + ")" + contcat.getName();
            }
            if (contcat.isCascade()) {
                receiverItem = receiverItem + ":r";
            }
            recipients.put(receiverItem);
        }
        try {
            sendMessageObj.put("recipients", recipients);
        } catch (JSONException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }

        // With fromType null, the sender becomes the user (uc_u) when the department id is -1 and
        // the department (uc_o) otherwise. In every other case the sendAuthor from the extras is
        // sent unchanged.
        Department currentDept = null;
        if (fromType == null) {
            currentDept = GroupMsgSelectRolesActivity.currentDept;
        }
        try {
            if (currentDept != null) {
                if (currentDept.getId() == -1) {
                    sendAuthor = "uc_u:" + "(" + loginID + ")" + loginName;
                } else {
                    sendAuthor = "uc_o:" + "(" + currentDept.getId() + ")" + currentDept.getName();
                }
            }

            sendMessageObj.put("sendAuthor", sendAuthor);
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        try {
            if (sendAuthor.startsWith("uc_o:")) {
                sendMessageObj.put("content", sendContent);
            } else {
                sendMessageObj.put("content", sendContent);
            }

        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        // opUserId is the logged-in user's id, and setNeedLogin marks the request as one that
        // needs the login session.
        params.put("act", "send");
        params.put("opUserId", loginID);
        params.put("sendMessage", sendMessageObj);
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.GroupSend_URL, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // A failed request sets clickable back to true, so the user can tap send again.
                clickable = true;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        String result = response.getString("result");
                        // Result "1" means success. Any other result is logged and sets
                        // clickable back to true, so the user can send again.
                        if (result.equals("1")) {
                            // The local record takes its id, channels, recipients, sender and
                            // timestamp from the server's data object, and its text and sender
                            // user from this screen.
                            JSONObject data = response.getJSONObject("data");
                            GroupSendMessage groupSendMsg = new GroupSendMessage();
                            groupSendMsg.setId((data.get("messageId")).toString());
                            groupSendMsg.setChannels(data.getJSONArray("channels").toString());
                            groupSendMsg.setContent(sendContent);
                            groupSendMsg.setRecipients(data.getJSONArray("recipients").toString());
                            groupSendMsg.setSendAuthor(data.getString("sendAuthor"));
                            groupSendMsg.setTimeStamp(data.getLong("timeStamp"));
                            groupSendMsg.setFromUserId(loginID + "");
                            groupSendMsg.setFromUserName(loginName);
                            toast("发送成功");
                            try {
                                // GroupMsgActivity is told to refresh and is brought back with
                                // CLEAR_TOP and SINGLE_TOP, which reuse its existing instance and
                                // close the screens above it. If the database insert throws, this
                                // navigation is skipped and the error is only logged.
                                getHelper().getGroupMsgDao().create(groupSendMsg);
                                GroupMsgActivity.needRefresh = true;
                                Intent intent = new Intent(GroupMsgEditContentActivity.this, GroupMsgActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                                setResult(RESULT_OK, intent);
                                finish();
                            } catch (SQLException e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            }
                        } else {
                            SeuLogUtil.error(TAG, "获取json数据失败");
                            clickable = true;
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
     * Returns the text between the first "(" and the first ")", so "uc_o:(12)Name" gives "12". If
     * either bracket is missing, the substring call throws.
     */
    public static String subStr(String str) {
        return str.substring(str.indexOf("(") + 1, str.indexOf(")"));
    }

    /**
     * In the sendAgain case the sender id comes from sendAuthor, and type_send is 1 unless the
     * prefix is uc_u. Otherwise the current department id is used, with -1 giving type 0. domainId
     * is the login id for -1 and the department id otherwise: department 12 sends type 1 and
     * domainId "12".
     */
    private void getPerChannelFromNet() {
        long id;
        if (fromType != null && fromType.equals("sendAgain")) {
            id = Long.parseLong(subStr(sendAuthor));
            sendId = id;
            type_send = !sendAuthor.split(":")[0].equals("uc_u") ? 1 : 0;
        } else {
            id = GroupMsgSelectRolesActivity.currentDept.getId();
            type_send = id != -1 ? 1 : 0;
            sendId = id;
        }

        RequestParams params = new RequestParams();
        String dt;
        if (id == -1) {
            dt = loginID + "";
        } else {
            dt = id + "";
        }
        params.put("type", type_send);
        params.put("domainId", dt);
        params.setNeedLogin(true);


        SeuHttpClient.getClient().post(Urls.FetchPerChannel_URL, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        // The list is emptied before the result code is checked, so a non-"1"
                        // result leaves no channels in it.
                        channelList.clear();
                        String result = response.getString("result");
                        if (result.equals("1")) {
                            JSONArray channelArray = response.getJSONArray("data");
                            if (channelArray != null && channelArray.length() > 0) {
                                for (int i = 0; i < channelArray.length(); i++) {
                                    JSONObject channelObj = channelArray.getJSONObject(i);
                                    ChannelItem channelItem = new ChannelItem();
                                    // String.valueOf followed by parseInt accepts channelId as
                                    // either a JSON number or a numeric string.
                                    channelItem.setId(Integer.parseInt(String.valueOf(channelObj.get("channelId"))));
                                    channelItem.setName((channelObj.get("channelName")).toString());
                                    channelList.add(channelItem);
                                }
                            }
                            // The cascade area is shown when there are several channels, or
                            // exactly one whose id is not 3; otherwise its visibility is left as
                            // it was.
                            if (channelList.size() > 1) {
                                cascadeLayout.setVisibility(View.VISIBLE);
                            } else if (channelList.size() == 1 && channelList.get(0).getId() != 3) {
                                cascadeLayout.setVisibility(View.VISIBLE);
                            }
                            gmeAdapter.notifyDataSetChanged();
                            // Attaching the send listener only here means the send button does
                            // nothing until channels have loaded.
                            sendMessageTxt.setOnClickListener(sendMessageListener);

                        } else {
                            SeuLogUtil.error(TAG, "获取json数据失败");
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
     * Clears the shared receiver list before closing; both the back key and the title back button
     * come through here.
     */
    public void exitActivity() {
        GroupMsgSelectReceiverActivity.dataOption.clear();
        finish();
    }
}
