/*
 * Keeps chatData, the group's messages oldest first, in step with the chat store, the server's
 * history and XMPP. History is read from the store a page at a time; the first read, or a short
 * page, makes it fetch the server's page, store it with preMessageId links to the next older
 * message and read again, and a 20 s poll fetches behind any delivered message that lacks such a
 * link. Outgoing messages are stored and shown as sending; a file goes up by HTTP first, then a
 * ProgressEvent sends the message over XMPP, whose answer sets its final state and id.
 */
package com.minonix.iportal.msg.dialog;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.buihha.audiorecorder.Mp3Recorder;
import com.bumptech.glide.Glide;
import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.ClusterMember;
import com.minonix.iportal.db.msg.Message;
import com.minonix.iportal.db.msg.content.ChatDocument;
import com.minonix.iportal.db.msg.content.ChatPhoto;
import com.minonix.iportal.db.msg.content.ChatPosition;
import com.minonix.iportal.db.msg.content.ChatSound;
import com.minonix.iportal.db.msg.content.obj.ChatAudio;
import com.minonix.iportal.db.msg.content.obj.ChatFile;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.event.MsgAdapterEvent;
import com.minonix.iportal.event.ProgressEvent;
import com.minonix.iportal.event.ReceiveChatMsgEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.service.download.FileDownMngr;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.service.xmpp.IQResponseHandler;
import com.minonix.iportal.service.xmpp.MNotification;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.ClusterUtil;
import com.minonix.iportal.util.FileMetaUtil;
import com.minonix.iportal.util.HtmlUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.MessageSaveUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.ZipUtil;
import com.minonix.iportal.view.DialogClusterContentView;
import com.minonix.iportal.xlistview.DownMoreListView;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.RandomUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群组会话: the chat of a group ("b:<boxId>") with its files, notices and "more" tabs. The chat
 * tab (ChatFragment) holds the messages and the input bar; sending, history and incoming messages
 * work as in DialogPersonActivity, and the bar's pickers answer through the chat tab.
 * Extras: targetId "b:<boxId>", targetName, optional refChat (a message to forward here, sent
 * 2 s after opening).
 */
public class DialogClusterActivity extends SudyActivity implements DownMoreListView.IDListViewListener {

    /** Others have put photos into the group's albums since the user last looked (the album dot). */
    public static boolean hasNewAlbum = false;

    /** An outgoing message still unanswered after this long counts as failed. */
    private static final long timeout = 50000L;
    /**
     * Index i here, tabs[i] and the fragment tag "tab" + i all refer to the same tab.
     */
    private static final int[] TAB_IDS = {R.id.cluster_tab_chat, R.id.cluster_tab_file,
            R.id.cluster_tab_notice, R.id.cluster_tab_more};
    /**
     * Asked for in onCreate and checked again before each recording.
     */
    private final String[] DANGEROUS_PERMISSIONS = new String[]{Manifest.permission.RECORD_AUDIO};

    /**
     * Chat rows keyed by message id; every read and write of messages goes through it.
     */
    private Dao<Chat, String> chatDao;
    /**
     * The messages shown, oldest first, shared with the adapter; it lives in the activity, so a
     * remade chat view shows it again without reloading.
     */
    private final List<Chat> chatData = new ArrayList<>();
    /**
     * Heads by user id, filled by queryHeads and read by the adapter; entries are only ever added.
     */
    private final Map<Long, ShowHeadResult> map = new HashMap<>();
    /**
     * The photo messages among those shown (content types 1 and 10), rebuilt by render and handed
     * to the adapter.
     */
    private final ArrayList<Chat> photoChatList = new ArrayList<>();
    /**
     * The full address "b:<boxId>"; boxId below holds only its path.
     */
    private String targetId = "";
    private String targetName = "";
    private String boxId = "";
    /**
     * The user's address, "u:" plus the user id; stored chats are filtered on it as myId.
     */
    private String userId = "";
    private String userName = "";
    /**
     * Timestamp of the oldest message shown; the next page reads messages older than this.
     * Starting at now makes the first page the newest.
     */
    private long lastMsgTime = System.currentTimeMillis();
    /**
     * Timestamp of the newest message shown; readNew reads messages after it.
     */
    private long newMsgTime = System.currentTimeMillis();
    /**
     * Id of the oldest message shown, "" before the first stored page; the server's history is
     * fetched from behind it.
     */
    private String messageId = "";
    /**
     * True while a server history fetch is out; the readPage after it drops the rows shown before
     * the fetch and shows the page without fetching again.
     */
    private boolean useNetMethod = false;
    /**
     * When true, render scrolls to the bottom; a pull for older messages clears it.
     */
    private boolean isLastRow = true;
    /**
     * When true and isLastRow is false, render scrolls to position.
     */
    private boolean needToPosition = true;
    /**
     * Blocks a second pull while a page is being read; render and an empty page clear it.
     */
    private boolean isLoadingMore = false;
    /**
     * Set by onPause, so the next onResume reads the messages stored in the meantime.
     */
    private boolean fromPause = false;
    /**
     * Number of rows just put at the top, so the scroll lands on the row that was first before.
     */
    private int position = 0;
    /**
     * Rows put on screen from the store just before a server fetch, taken off again when the page
     * is read after it.
     */
    private int length = 0;

    private DownMoreListView listView;
    private DialogClusterContentView emotionView;
    private DialogClusterChatAdapter adapter;
    private ImageView emptyView;
    private TextView otherMsgView;
    /**
     * Found again by tag after a recreation, so addTabs does not add a second set.
     */
    private final Fragment[] tabs = new Fragment[4];
    /**
     * The message to forward; null when there is none.
     */
    private Chat refChat;
    /**
     * Main-thread handler for the poll, the delayed forward, the tip timer and the mention dialog;
     * onDestroy drops all of them.
     */
    private final Handler handler = new Handler();

    // voice
    private Mp3Recorder recorder;
    private LinearLayout areaCancel;
    private ImageView voiceImage;
    private TextView voiceTip;
    /**
     * Start of the recording in ms; also the name of its file until the file is renamed.
     */
    private long startTime;
    private String fullPath;
    /**
     * True when no recording runs, so a release without a start is ignored.
     */
    private boolean isStopped = true;

    /** The chat tab: the message list and the input bar; the pickers' results come back here. */
    public static class ChatFragment extends SudyFragment {
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_dialog_cluster_chat, container, false);
        }

        @Override
        public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
            // Each time the fragment's view is made, including after a recreation, initChat binds
            // it.
            super.onViewCreated(view, savedInstanceState);
            ((DialogClusterActivity) requireActivity()).initChat(view, this);
        }

        /**
         * Results of screens started from this fragment arrive here and are passed to the
         * activity.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            ((DialogClusterActivity) requireActivity()).onChatResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate: the window resizes for the keyboard, keeping the input bar
        // above it, and opens with the keyboard hidden.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_cluster);
        User user = SeuMobileUtil.getCurrentUser();
        // Without a current user there is nothing to address messages from.
        if (user == null) {
            finish();
            return;
        }
        // The microphone is asked for up front unless Urls.TargetType is 201.
        if (Urls.TargetType != 201) {
            checkPermissions();
        }
        targetId = getIntent().getStringExtra("targetId");
        targetName = getIntent().getStringExtra("targetName");
        // The box id is the path of the target address.
        boxId = new Address(targetId).getPath();
        userId = new Address("u", user.getId() + "").toString();
        userName = user.getUserName();
        // The static takes the full address, not the bare box id.
        SeuMobileUtil.boxId = targetId;
        try {
            chatDao = DBHelper.getInstance(this).getChatDao();
        } catch (SQLException e) {
            SeuLogUtil.error(e);
        }
        findViewById(R.id.title_back).setOnClickListener(v -> exitActivity());
        ((TextView) findViewById(R.id.title_name)).setText(targetName);

        FragmentManager fm = getSupportFragmentManager();
        // After a recreation the fragment manager already holds the tabs; they are taken back by
        // tag.
        for (int i = 0; i < tabs.length; i++) {
            tabs[i] = fm.findFragmentByTag("tab" + i);
        }
        // the tabs ask for the user's role in the group: a group not stored yet is fetched first
        boolean known = false;
        try {
            known = DBHelper.getInstance(this).getClusterDao().idExists(boxId);
        } catch (SQLException e) {
            SeuLogUtil.error(e);
        }
        // The tabs are added now if they were restored or the group is stored; otherwise the
        // refresh callback adds them.
        if (tabs[0] != null || known) {
            addTabs();
        }
        // Runs after the group list has been refreshed from the server; a second addTabs call only
        // finds the listeners set and returns.
        ClusterUtil.initClusterFromNet(this, () -> {
            // The callback can come after the screen is closing, when there is no screen left to
            // add tabs to.
            if (!isFinishing() && !isDestroyed()) {
                addTabs();
            }
        });

        // Unregistered in onDestroy.
        EventBus.getDefault().register(this);
        queryNewAlbum();
        // The chat tab's view is made after onCreate returns, so initChat already sees this value.
        refChat = (Chat) getIntent().getSerializableExtra("refChat");
    }

    /** The four tabs (once), the chat shown. */
    private void addTabs() {
        // On the first run all four tabs are made and added under their tags in one transaction.
        if (tabs[0] == null) {
            tabs[0] = new ChatFragment();
            tabs[1] = DialogClusterFileFragment.newInstance(targetId, targetName);
            tabs[2] = DialogClusterNoticeFragment.newInstance(targetId, targetName);
            tabs[3] = DialogClusterOtherFragment.newInstance(targetId, targetName);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            for (int i = 0; i < tabs.length; i++) {
                ft.add(R.id.cluster_tab_content, tabs[i], "tab" + i);
            }
            ft.commit();
        } else if (findViewById(TAB_IDS[0]).hasOnClickListeners()) {
            // Tabs and listeners are already in place.
            return;
        }
        // Restored tabs still need listeners, since the listeners belong to the new views, not to
        // the fragments.
        for (int i = 0; i < TAB_IDS.length; i++) {
            final int index = i;
            findViewById(TAB_IDS[i]).setOnClickListener(v -> showTab(index));
        }
        // The chat tab shows first.
        showTab(0);
    }

    private void showTab(int index) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < tabs.length; i++) {
            TextView tab = findViewById(TAB_IDS[i]);
            tab.setSelected(i == index);
            // The selected tab gets primaryColor, the others new_text.
            tab.setTextColor(ContextCompat.getColor(this, i == index ? R.color.primaryColor : R.color.new_text));
            // only the tab shown is resumed, so a tab reads its state again when it is shown
            if (i == index) {
                ft.show(tabs[i]).setMaxLifecycle(tabs[i], Lifecycle.State.RESUMED);
            } else {
                ft.hide(tabs[i]).setMaxLifecycle(tabs[i], Lifecycle.State.STARTED);
            }
        }
        ft.commit();
        // Leaving the chat tab closes the input bar's soft input.
        if (index != 0 && emotionView != null) {
            emotionView.hideInputSoft();
        }
    }

    /** Sets up the chat tab's views (again when they are remade) and reads the history once. */
    void initChat(View view, SudyFragment fragment) {
        // Views are found again on each call, since a remade fragment view has new ones; chatData
        // and map carry over.
        listView = view.findViewById(R.id.dialogListView);
        listView.setPullLoadMoreEnable(true);
        listView.setDListViewListener(this);
        // The adapter is made again over the same chatData and map.
        adapter = new DialogClusterChatAdapter(this, chatData, map, (ViewGroup) view.findViewById(R.id.rootcon));
        adapter.setFragment(fragment);
        adapter.setChatPhotos(photoChatList);
        listView.setAdapter(adapter);
        emptyView = view.findViewById(R.id.dialog_empty_view);
        otherMsgView = view.findViewById(R.id.other_msg_tip);
        areaCancel = view.findViewById(R.id.dialog_cancel_layout);
        voiceImage = view.findViewById(R.id.dilaog_voice_volumn_img);
        voiceTip = view.findViewById(R.id.chat_sound_tip);

        emotionView = view.findViewById(R.id.dialog_content_layout);
        emotionView.setActivity(this);
        emotionView.setFragment(fragment);
        emotionView.setIsGroup(boxId);
        // The draft saved by exitActivity comes back into the bar.
        emotionView.setContent(SeuMobileUtil.queryLastContent(this, targetId));
        // The input bar is hidden for these TargetType values, or when Urls.SendMsg is 0.
        if (Urls.TargetType == 241 || Urls.TargetType == 901 || Urls.SendMsg == 0) {
            emotionView.setVisibility(View.GONE);
        }
        emotionView.setSendListerner(content -> {
            // Blank text is refused with a toast.
            if (content.trim().length() == 0) {
                toast(getString(R.string.tip_gmsg_nocontent));
                return;
            }
            // The message is shown and stored first; the XMPP answer then updates the same row.
            Chat chat = saveChat(content, 0);
            sendChat(chat, "");
        });
        emotionView.setVoiceListener(voiceListener);
        // "@" typed in the text: pick the members to mention
        emotionView.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Exactly one inserted "@" character, as when typing "@"; deleting text or pasting
                // longer text does not open the picker.
                if (before == 0 && count == 1 && s.charAt(start) == '@') {
                    // Posted, so the dialog opens after the edit has finished.
                    handler.post(DialogClusterActivity.this::pickMembers);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Empty chatData means the history must be read; otherwise the view was remade and the
        // rows already shown are kept.
        if (chatData.isEmpty()) {
            // The loading image stays until a page is shown.
            Glide.with(this).asGif().load(R.drawable.native_app_state_loading).into(emptyView);
            initData();
            // This runs only while chatData is empty, so a remade view with rows shown does not
            // forward the message again.
            if (refChat != null) {
                handler.postDelayed(refSend, 2000);
            }
        } else {
            emptyView.setVisibility(View.GONE);
            render();
        }
    }

    /** The group's other members to mention after "@". */
    private void pickMembers() {
        final List<ClusterMember> members = new ArrayList<>();
        try {
            for (ClusterMember m : DBHelper.getInstance(this).getClusterMemberDao().queryForEq("boxId", boxId)) {
                // The user's own row is left out; members store a bare user id, so "u:" is added
                // before comparing.
                if (!("u:" + m.getUserId()).equals(userId)) {
                    members.add(m);
                }
            }
        } catch (SQLException e) {
            SeuLogUtil.error(e);
        }
        // With no one else stored, no dialog opens.
        if (members.isEmpty()) {
            return;
        }
        String[] names = new String[members.size()];
        // Starts all unchecked; the dialog's clicks write into it and the OK handler reads it.
        final boolean[] checked = new boolean[members.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = members.get(i).getUserName();
        }
        new AlertDialog.Builder(this)
                .setTitle("选择提醒的人")
                .setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton("确定", (dialog, which) -> {
                    ArrayList<ClusterMember> chosen = new ArrayList<>();
                    for (int i = 0; i < checked.length; i++) {
                        if (checked[i]) {
                            chosen.add(members.get(i));
                        }
                    }
                    // The chosen members, in list order.
                    emotionView.atOther(chosen);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void checkPermissions() {
        List<String> permissionList = new ArrayList<>();
        for (String permission : DANGEROUS_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }
        if (permissionList.size() > 0) {
            // Request code 1000; the answer comes to onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, permissionList.toArray(new String[0]), 1000);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read; the microphone is the only permission asked for.
        if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            ToastUtil.show("请求权限失败，请手动允许后重试。");
        }
    }

    /** Whether others put photos into the group's albums since the user last looked. */
    private void queryNewAlbum() {
        RequestParams params = new RequestParams();
        params.put("boxId", boxId);
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.GROUP_QUERY_ALBUM_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                JSONArray albums = response == null ? null : response.optJSONArray("data");
                boolean hasNew = false;
                // Any album with hasNew 1 sets the dot: hasNew values 0, 1, 0 give true.
                for (int i = 0; albums != null && i < albums.length(); i++) {
                    hasNew |= albums.optJSONObject(i).optInt("hasNew") == 1;
                }
                // Written only on a successful answer; otherwise the static keeps its value.
                hasNewAlbum = hasNew;
            }
        });
    }

    // ---- history

    private void initData() {
        // initData starts the window afresh.
        chatData.clear();
        // For example, a message still sending (status 1) stamped 60 s ago is past the 50 s
        // timeout and becomes failed (3).
        try {
            // unanswered outgoing messages older than the timeout have failed
            chatDao.executeRaw("update t_m_chat set deliverStatus = ? where deliverStatus = ? and timeStamp < ?",
                    "3", "1", String.valueOf(System.currentTimeMillis() - timeout));
        } catch (SQLException e) {
            SeuLogUtil.error(e);
        }
        // Reads the newest page, since lastMsgTime still holds the time the screen was made.
        readPage();
    }

    @Override
    public void onLoadMore() {
        // A pull while a page is being read is ignored.
        if (isLoadingMore) {
            return;
        }
        isLoadingMore = true;
        // Loading older messages keeps the scroll near them instead of jumping to the bottom.
        isLastRow = false;
        // A pull always starts from the store.
        useNetMethod = false;
        readPage();
    }

    /**
     * A page of older stored messages; when the store has less than a page (and the network is
     * there), the server's history is fetched first, stored, and the page read again.
     */
    private void readPage() {
        List<Chat> chats = new ArrayList<>();
        try {
            // Up to PageSize rows older than lastMsgTime, newest first, for this user and this
            // group.
            chats = chatDao.queryBuilder().limit((long) SettingManager.PageSize).orderBy("timeStamp", false)
                    .where().lt("timeStamp", lastMsgTime).and().eq("myId", userId).and().eq("chatterId", targetId)
                    .query();
        } catch (SQLException e) {
            SeuLogUtil.error(e);
        }
        // The page is shown as read when this read follows a fetch, when offline, or when the
        // store gave a full page and this is not the first read; the first read online (messageId
        // "") and any short page fetch the server's history first.
        if (useNetMethod || !NetWorkHelper.isNetworkAvailable(this)
                || (chats.size() >= SettingManager.PageSize && !messageId.equals(""))) {
            if (useNetMethod) {
                // the rows shown before the fetch are read again
                for (int i = 0; i < length && chatData.size() > 0; i++) {
                    // Removed from the top, where handlerChats put them: a length of 4 removes the
                    // 4 rows added before the fetch, which this page reads again.
                    chatData.remove(0);
                }
                useNetMethod = false;
            }
            emptyView.setVisibility(View.GONE);
            handlerChats(chats);
            queryHeads();
            // The markers move to the oldest row read, so the next pull continues from it.
            if (chats.size() > 0) {
                lastMsgTime = chats.get(chats.size() - 1).getTimeStamp();
                messageId = chats.get(chats.size() - 1).getId();
                // newMsgTime takes the newest row shown.
                newMsgTime = chatData.get(chatData.size() - 1).getTimeStamp();
            }
        } else {
            // Remembered so the read after the fetch can take these rows off again.
            length = chats.size();
            if (chats.size() > 0) {
                // Stored rows show while the server is being asked.
                emptyView.setVisibility(View.GONE);
            }
            handlerChats(chats);
            // lastMsgTime and messageId are left unchanged, so the read after the fetch covers the
            // same range with the fetched rows included.
            getMsgDataFromNet(messageId);
        }
    }

    /** The heads of the speakers shown. */
    private void queryHeads() {
        List<String> ids = new ArrayList<>();
        for (Chat chat : chatData) {
            String speaker = chat.getImSpeakerId();
            // Only person speakers have heads; other speaker addresses are skipped.
            if (speaker.startsWith("u:")) {
                ids.add(new Address(speaker).getPath());
            }
        }
        // Added to the map, so the heads of earlier pages stay.
        map.putAll(ShowHeadUtil.getInstance(getApplicationContext()).queryShowHeadResult(ids.toArray(new String[0])));
    }

    private void handlerChats(List<Chat> list) {
        // An empty page means nothing older is stored: the pull is turned off and loading ends.
        if (list.size() == 0) {
            adapter.notifyDataSetChanged();
            listView.setPullLoadMoreEnable(false);
            listView.stopLoadMore();
            isLoadingMore = false;
            return;
        }
        // newest first from the store: each goes to the top
        for (Chat chat : list) {
            // The page comes newest first, so putting each row at index 0 leaves it oldest first,
            // ahead of the rows shown: rows 30, 29, 28 end as 28, 29, 30.
            chatData.add(0, chat);
        }
        // render scrolls to this index, which is the row that was first before.
        position = list.size();
        render();
        // A short page means the store is used up, so the pull goes off.
        listView.setPullLoadMoreEnable(list.size() >= SettingManager.PageSize);
        needToPosition = true;
    }

    /** The server's history older than the message mi ("" for the newest), stored, then read. */
    private void getMsgDataFromNet(final String mi) {
        // Set before the request, so the readPage that the answer triggers knows it follows a
        // fetch.
        useNetMethod = true;
        RequestParams params = new RequestParams();
        params.put("ownerId", userId);
        params.put("targetId", targetId);
        params.put("count", SettingManager.PageSize);
        // "" asks for the newest history.
        params.put("messageId", mi);
        SeuHttpClient.getClient().post(Urls.QUERY_MSG_LIST_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                List<Chat> chats = new ArrayList<>();
                try {
                    // A refused answer still triggers the read, so the loading state ends.
                    if (response == null || !"1".equals(response.optString("result"))) {
                        SeuLogUtil.error(TAG, response == null ? "no answer" : response.optString("reason"));
                        readAfterFetch(mi);
                        return;
                    }
                    JSONArray array = response.getJSONArray("data");
                    for (int i = 0; i < array.length(); i++) {
                        // Each row links to the next one in the array as its older neighbour; the
                        // last row gets "", which leaves it to the poll to fetch behind.
                        chats.add(fromHistory(array.getJSONObject(i),
                                i + 1 < array.length() ? array.getJSONObject(i + 1).getString("messageId") : ""));
                    }
                    // Stored in one batch before the read.
                    insertChats(chats, mi);
                } catch (Exception e) {
                    // A bad row anywhere drops the whole answer, though the read still follows.
                    SeuLogUtil.error(e);
                }
                readAfterFetch(mi);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // A failed request reads the store as it is.
                readAfterFetch(mi);
            }
        });
    }

    /** After a fetch of the history older than mi: the next page, or the shown window when mi was a gap. */
    private void readAfterFetch(String mi) {
        // A fetch from the current oldest message was a page pull; a fetch from any other id came
        // from the poll and filled a gap inside the window.
        if (mi.equals(messageId)) {
            readPage();
        } else {
            readBack();
        }
    }

    /** A message of the server's history as a chat row; preMessageId links it to the next older. */
    private Chat fromHistory(JSONObject o, String preMessageId) throws JSONException {
        Chat chat = new Chat();
        chat.setPreMessageId(preMessageId);
        chat.setId(o.getString("messageId"));
        chat.setContent(o.getString("content"));
        // Stored as a number; a non-numeric value throws out to the caller.
        chat.setContentType(Integer.parseInt(o.getString("contentType")));
        // History from the server counts as delivered (2).
        chat.setDeliverStatus(2);
        String businessType = o.optString("businessType", "null");
        // A missing value, "null" or "" gives 0; "5" gives 5.
        chat.setBusinessType(businessType.equals("null") || businessType.isEmpty() ? 0 : Integer.parseInt(businessType));
        chat.setBusinessTypeName(o.optString("businessTypeName", ""));
        chat.setMessageType(o.optInt("messageType", 0));
        // True only when isRecent is "0".
        chat.setDeal("0".equals(o.optString("isRecent")));
        int inOut = Integer.parseInt(o.getString("inout"));
        chat.setInOut(inOut);
        chat.setMyId(userId);
        chat.setChatterId(targetId);
        chat.setChatterName(targetName);
        if (o.has("attributes")) {
            chat.setAttributes(o.getString("attributes"));
        }
        if (o.has("contentVersion")) {
            chat.setVersion(o.get("contentVersion").toString());
        }
        // Files in the server's history are already on the server (upload state 1).
        chat.setUploadState(1);
        chat.setTimeStamp(Long.parseLong(o.getString("timeStamp")));
        return chat;
    }

    private void insertChats(final List<Chat> items, final String mi) throws Exception {
        chatDao.callBatchTasks(() -> {
            // The message the fetch started from now links to the newest fetched one, which closes
            // that gap.
            if (mi.length() > 0 && items.size() > 0) {
                Chat chat = chatDao.queryForId(mi);
                if (chat != null) {
                    chat.setPreMessageId(items.get(0).getId());
                    chatDao.update(chat);
                }
            }
            for (Chat chat : items) {
                Chat stored = chatDao.queryForId(chat.getId());
                // a stored link to an older message stays
                if (stored != null && stored.getPreMessageId() != null && stored.getPreMessageId().length() > 0) {
                    chat.setPreMessageId(stored.getPreMessageId());
                }
                // Rows already stored are replaced by the server's copy, keeping the link carried
                // over above.
                chatDao.createOrUpdate(chat);
            }
            return null;
        });
    }

    /** Reads again the window of messages shown (after a gap was filled). */
    private void readBack() {
        // A gap fill ends the fetch state here instead of in readPage.
        useNetMethod = false;
        try {
            // As many of the newest rows as are shown, at least one: with 45 shown the newest 45
            // are read, now including gap rows, so the oldest rows shown may drop out.
            List<Chat> chats = chatDao.queryBuilder().limit((long) Math.max(chatData.size(), 1)).orderBy("timeStamp", false)
                    .where().lt("timeStamp", System.currentTimeMillis()).and().eq("myId", userId).and().eq("chatterId", targetId)
                    .query();
            // With nothing stored the screen is left as it is.
            if (chats.isEmpty()) {
                return;
            }
            chatData.clear();
            for (Chat chat : chats) {
                // Read newest first and put at the top, so the list ends oldest first.
                chatData.add(0, chat);
            }
            // The markers follow the new window.
            lastMsgTime = chats.get(chats.size() - 1).getTimeStamp();
            messageId = chats.get(chats.size() - 1).getId();
            newMsgTime = chatData.get(chatData.size() - 1).getTimeStamp();
            queryHeads();
            // No jump to a page position.
            needToPosition = false;
            render();
        } catch (SQLException e) {
            SeuLogUtil.error(e);
        }
    }

    /** Stored messages newer than those shown (after a pause). */
    private void readNew() {
        try {
            // Oldest first, so the rows append in order.
            List<Chat> chats = chatDao.queryBuilder().orderBy("timeStamp", true)
                    .where().gt("timeStamp", newMsgTime).and().eq("myId", userId).and().eq("chatterId", targetId)
                    .query();
            if (chats.isEmpty()) {
                return;
            }
            // Appended after the newest row shown.
            chatData.addAll(chats);
            newMsgTime = chatData.get(chatData.size() - 1).getTimeStamp();
            queryHeads();
            needToPosition = false;
            render();
        } catch (SQLException e) {
            SeuLogUtil.error(e);
        }
    }

    /** Every 20 s while on screen: a delivered message with no link to older ones has a gap behind it. */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposted first, so the poll keeps running when a run returns early; onPause removes
            // it.
            handler.postDelayed(this, 20000);
            // Searches from the newest back and fetches behind the first delivered row with no
            // older link, one fetch per run; rows whose send was refused carry the link "failed"
            // and are passed over.
            for (int i = chatData.size() - 1; i > 0; i--) {
                Chat chat = chatData.get(i);
                if ((chat.getPreMessageId() == null || chat.getPreMessageId().equals("")) && chat.getDeliverStatus() == 2) {
                    getMsgDataFromNet(chat.getId());
                    return;
                }
            }
        }
    };

    public void render() {
        MessageSaveUtil.updateCurrentConversation(userId, targetId, getApplicationContext());
        listView.stopLoadMore();
        adapter.notifyDataSetChanged();
        // New or sent messages keep the view at the bottom; after a page of older ones it goes to
        // position.
        if (isLastRow) {
            listView.setSelection(chatData.size() - 1);
        } else if (needToPosition) {
            // Clamped to the last row: a position of 20 with 15 rows selects index 14.
            listView.setSelection(Math.min(position, chatData.size() - 1));
        }
        emptyView.setVisibility(View.GONE);
        // Rebuilt from every row shown, so it matches chatData after each change.
        photoChatList.clear();
        for (Chat item : chatData) {
            if (item.getContentType() == 1 || item.getContentType() == 10) {
                photoChatList.add(item);
            }
        }
        adapter.setChatPhotos(photoChatList);
        // Ends the pull's loading state.
        isLoadingMore = false;
    }

    // ---- sending

    private Chat saveChat(String content, int type) {
        // A random long serves as a temporary id; sendChat replaces it with the server's id.
        return saveChat(content, RandomUtils.nextLong() + "", type);
    }

    /** A new outgoing message, shown at once as sending and stored; the user is its speaker. */
    private Chat saveChat(String content, String id, int type) {
        Chat chat = new Chat();
        chat.setId(id);
        chat.setContentType(type);
        chat.setInOut(1);
        chat.setMyId(userId);
        chat.setChatterId(targetId);
        chat.setChatterName(targetName);
        // Sending (1); the XMPP answer or a failure changes it.
        chat.setDeliverStatus(1);
        chat.setTimeStamp(System.currentTimeMillis());
        chat.setMessageType(1);
        chat.setVersion("1");
        chat.setContent(content);
        chat.setImReadtype("0");
        chat.setImLinkUrl("");
        // Upload state 0: the file, if there is one, is not on the server yet.
        chat.setUploadState(0);
        // Done before showing and storing, so both carry the speaker in the attributes.
        speak(chat);
        // State 1 appends the row to chatData.
        onSendChat(chat, 1);
        try {
            // Stored after showing; a store failure is only logged.
            chatDao.createOrUpdate(chat);
        } catch (SQLException e) {
            SeuLogUtil.error(e);
        }
        return chat;
    }

    /** The user is the speaker of the outgoing message. */
    private void speak(Chat chat) {
        try {
            // Existing attributes, such as a forwarded message's, are kept; only the two speaker
            // keys are set, replacing any earlier speaker.
            JSONObject attributes = new JSONObject(chat.getAttributes() == null || chat.getAttributes().isEmpty()
                    ? "{}" : chat.getAttributes());
            attributes.put("im_speakerId", userId);
            attributes.put("im_speakerName", userName);
            chat.setAttributes(attributes.toString());
        } catch (JSONException e) {
            SeuLogUtil.error(e);
        }
    }

    private void sendChat(final Chat chat, String resId) {
        Message message = new Message();
        message.setId(chat.getId());
        message.setFrom(chat.getMyId());
        message.setTo(chat.getChatterId());
        message.setFromName(userName);
        message.setToName(chat.getChatterName());
        message.setMessageType(chat.getMessageType());
        message.setBusinessType(chat.getBusinessType());
        message.setBusinessTypeName(chat.getBusinessTypeName());
        message.setContentType(chat.getContentType());
        message.setContent(chat.getContent());
        message.setTimeStamp(chat.getTimeStamp());
        message.setContentVersion(1);
        // A resource id, when given, goes along as the message's attachment.
        if (resId != null && !resId.equals("")) {
            message.addAttachment(resId);
        }
        try {
            message.setAttributes(new JSONObject(chat.getAttributes()));
        } catch (JSONException e) {
            SeuLogUtil.error(e);
        }
        XMPPManager.getInstance().sendMessage(message, new IQResponseHandler() {
            private String info = "";

            @Override
            protected void onRecieveResponse(String s) {
                try {
                    JSONObject res = new JSONObject(s);
                    // An empty answer changes nothing.
                    if (res.length() == 0) {
                        return;
                    }
                    boolean ok = "1".equals(res.optString("result"));
                    if (ok) {
                        chat.setDeliverStatus(2);
                        // Uses the server's time when it sends one, else the device's.
                        chat.setTimeStamp(res.has("timeStamp") ? Long.parseLong(res.getString("timeStamp")) : System.currentTimeMillis());
                    } else {
                        int code = res.optInt("code");
                        // These codes fail the message (3) and keep the server's reason for
                        // success to show; 20005, 20004 and 20001 give states 6, 2 and 7; any
                        // other code fails it.
                        if (code == 2003 || code == 2004 || code == 2005 || code == 2006
                                || code == 30001 || code == 30002 || code == 30003) {
                            chat.setDeliverStatus(3);
                            info = res.optString("reason");
                        } else if (code == 20005) {
                            chat.setDeliverStatus(6);
                        } else if (code == 20004) {
                            chat.setDeliverStatus(2);
                        } else if (code == 20001) {
                            chat.setDeliverStatus(7);
                        } else {
                            chat.setDeliverStatus(3);
                        }
                        chat.setTimeStamp(System.currentTimeMillis());
                        // The link "failed" keeps the poll from taking the message as a history
                        // gap.
                        chat.setPreMessageId("failed");
                    }
                    // Stored under the old id first; the raw update below then moves the row to
                    // the server's id.
                    chatDao.createOrUpdate(chat);
                    String newId = res.optString("messageid", "");
                    if (ok && newId.length() > 0 && !newId.equals("0")) {
                        // The primary key itself is changed in place.
                        chatDao.executeRaw("update t_m_chat set id=? where id=?", newId, chat.getId());
                        // Local media files are named by message id, so they follow the new id:
                        // voice as .mp3, types 10 and 13 as .jpg.
                        if (chat.getContentType() == 11) {
                            ZipUtil.renameFile(SettingManager.DIALOG_VOICE_PATH + "/" + chat.getId() + ".mp3",
                                    SettingManager.DIALOG_VOICE_PATH + "/" + newId + ".mp3");
                        } else if (chat.getContentType() == 10 || chat.getContentType() == 13) {
                            ZipUtil.renameFile(SettingManager.DIALOG_IMAGE_PATH + "/" + chat.getId() + ".jpg",
                                    SettingManager.DIALOG_IMAGE_PATH + "/" + newId + ".jpg");
                        }
                        // The shown row may be a different object from chat, so it is found by id.
                        for (Chat item : chatData) {
                            if (item.getId().equals(chat.getId())) {
                                item.setId(newId);
                            }
                        }
                        chat.setId(newId);
                    }
                    ChatOperationUtil.updateThisConversation(DialogClusterActivity.this, chat);
                } catch (Exception e) {
                    SeuLogUtil.error(e);
                }
            }

            @Override
            protected void success(String res) {
                // Only the first group of codes leaves a reason to show.
                if (info.length() > 0) {
                    toast(info);
                }
                // States 3, 6 and 7 reach the row as they are; any other state is shown as 2.
                int state = chat.getDeliverStatus();
                onSendChat(chat, state == 3 || state == 6 || state == 7 ? state : 2);
            }

            @Override
            protected void failure(int statusCode, String res) {
                SeuLogUtil.error(SeuUtil.SUDY_TAG, "Xmpp fail:" + statusCode + "; " + res);
                // A transport failure marks the message failed and stores it.
                chat.setDeliverStatus(3);
                try {
                    chatDao.createOrUpdate(chat);
                } catch (SQLException e) {
                    SeuLogUtil.error(e);
                }
                ChatOperationUtil.updateThisConversation(DialogClusterActivity.this, chat);
                onSendChat(chat, 3);
            }
        });
    }

    public void onSendChat(Chat chat, int sendState) {
        // State 1 appends a new row; any other state updates the rows with the same id.
        if (sendState == 1) {
            chatData.add(chat);
        } else {
            // Rows are matched by id, since the shown row may be a different object from chat.
            for (Chat item : chatData) {
                if (item.getId().equals(chat.getId())) {
                    item.setDeliverStatus(sendState);
                    item.setUploadState(chat.getUploadState());
                }
            }
        }
        // Keeps readNew from appending this message again.
        newMsgTime = chat.getTimeStamp();
        needToPosition = true;
        position = chatData.size();
        // Every send scrolls to the bottom.
        isLastRow = true;
        render();
    }

    /** Sends a message again or anew: its file (if any) goes up first. */
    private void sendMsg(final Chat item, String filePath) {
        // Without a file the message goes straight out, as for text or a file already referenced
        // by resId.
        if (filePath == null || filePath.length() == 0) {
            sendChat(item, "");
            return;
        }
        final File file = new File(filePath);
        // A missing file stops here with a toast, and the row keeps its state.
        if (!file.exists()) {
            toast("获取文件失败");
            return;
        }
        // Voice goes up right after the space check; other files first ask whether the server
        // already has them.
        if (item.getContentType() == 11) {
            SeuMobileUtil.checkLimitAndSpace(file.length(), new SeuMobileUtil.CheckLimitSpaceListener() {
                @Override
                public void checkFail() {
                }

                @Override
                public void checkDone() {
                    uploadToServer(item, file);
                }
            });
        } else {
            checkFileExist(item, file);
        }
    }

    private final Runnable refSend = new Runnable() {
        @Override
        public void run() {
            // The forwarded message is readdressed to this group and given the user as speaker.
            refChat.setMyId(userId);
            refChat.setChatterId(targetId);
            refChat.setChatterName(targetName);
            speak(refChat);
            // Shown as a new row before it is sent.
            onSendChat(refChat, 1);
            if (refChat.getDeliverStatus() == 2) {
                // already on the server: sent by resId
                refChat.setUploadState(1);
                sendChat(refChat, resIdOf(refChat));
            } else if (refChat.getContentType() == 10) {
                // A photo goes up from its thumb's local path.
                sendMsg(refChat, refChat.getChatPhoto().getThumb().getPath());
            } else if (refChat.getContentType() == 11) {
                sendMsg(refChat, refChat.getChatSound().getAudio().getPath());
            } else if (refChat.getContentType() == 12) {
                sendMsg(refChat, refChat.getChatDocument().getFile().getPath());
            } else {
                // Other types carry no file and are sent as they are.
                sendMsg(refChat, "");
            }
        }
    };

    /**
     * The server resource id by content type (15 is video); other types give "", which sendChat
     * takes as no attachment.
     */
    private static String resIdOf(Chat chat) {
        if (chat.getContentType() == 10) {
            return chat.getChatPhoto().getPic().getResId();
        } else if (chat.getContentType() == 11) {
            return chat.getChatSound().getAudio().getResId();
        } else if (chat.getContentType() == 12) {
            return chat.getChatDocument().getFile().getResId();
        } else if (chat.getContentType() == 15) {
            return chat.getChatVideo().getVideo().getResId();
        }
        return "";
    }

    /** The results of the input bar's pickers and of the screens the messages open. */
    void onChatResult(int requestCode, int resultCode, Intent data) {
        // 1000 is the photo picker.
        if (requestCode == 1000 && resultCode == RESULT_OK && data != null) {
            // up to 9 photos, each a message
            for (LocalMedia media : PictureSelector.obtainMultipleResult(data)) {
                // On Android Q and later the picker's copied path is used when there is one.
                String path = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && media.getAndroidQToPath() != null
                        && media.getAndroidQToPath().length() > 0 ? media.getAndroidQToPath() : media.getPath();
                sendPhoto(path);
            }
        } else if (requestCode == 999 && resultCode == RESULT_OK && data != null) {
            // 999 is the file picker; each chosen file becomes its own message.
            @SuppressWarnings("unchecked")
            ArrayList<ChatFile> files = (ArrayList<ChatFile>) data.getSerializableExtra("fileItemSelectList");
            for (ChatFile file : files) {
                sendFiles(file);
            }
        } else if (requestCode == 3031) {
            // 3031 only redraws the rows, whatever the result.
            adapter.notifyDataSetChanged();
        } else if (requestCode == 5019 && resultCode == RESULT_OK && data != null) {
            // 5019 is a position from the map screen.
            sendPosition(data);
        } else if (requestCode == 5020 && resultCode == RESULT_OK && data != null) {
            // 5020 is a link: HtmlUtil reads its page, and the result is sent as a type 14
            // message.
            HtmlUtil htmlUtil = new HtmlUtil(data.getStringExtra("linkUrl"));
            Chat chat = saveChat(ReflectUtil.toJsonString(htmlUtil.grabLink()), 14);
            sendChat(chat, "");
        }
    }

    private void sendPhoto(String path) {
        // Decoded at a reduced size; an unreadable image stops here with a toast.
        Bitmap bitmap = ImageUtil.readBitmapAutoSize(path);
        if (bitmap == null) {
            toast("获取图片失败");
            return;
        }
        ChatPhoto chatPhoto = new ChatPhoto();
        ChatThumb chatThumb = new ChatThumb();
        // The thumbnail travels inside the content as base64, with its size.
        chatThumb.setEmbed(ImageUtil.imgToBase64(bitmap));
        chatThumb.setWidth(bitmap.getWidth());
        chatThumb.setHeight(bitmap.getHeight());
        chatPhoto.setThumb(chatThumb);
        // The content JSON is made here, before the path is set, so the path is held only in the
        // chat's photo object.
        Chat chat = saveChat(ReflectUtil.toJsonString(chatPhoto), 10);
        chatThumb.setPath(path);
        chat.setChatPhoto(chatPhoto);
        // Stored again, now with the photo object.
        try {
            chatDao.createOrUpdate(chat);
        } catch (SQLException e) {
            SeuLogUtil.error(e);
        }
        // Then comes the upload, or reuse of the server's copy.
        checkFileExist(chat, new File(path));
    }

    private void sendPosition(Intent data) {
        Bitmap bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at half width and half height: 800 × 600 gives 400 × 300.
        options.inSampleSize = 2;
        bitmap = BitmapFactory.decodeFile(data.getStringExtra("realUrl"), options);
        if (bitmap == null) {
            toast("获取地图照片失败");
            return;
        }
        ChatPosition chatPosition = (ChatPosition) data.getSerializableExtra("chatPosition");
        ChatThumb chatThumb = new ChatThumb();
        chatThumb.setEmbed(ImageUtil.imgToBase64(bitmap));
        chatThumb.setWidth(bitmap.getWidth());
        chatThumb.setHeight(bitmap.getHeight());
        chatPosition.setThumb(chatThumb);
        // The id comes from the position screen's "chatId" instead of a random one.
        Chat chat = saveChat(ReflectUtil.toJsonString(chatPosition), data.getStringExtra("chatId"), 13);
        chat.setChatPosition(chatPosition);
        try {
            chatDao.createOrUpdate(chat);
        } catch (SQLException e) {
            SeuLogUtil.error(e);
        }
        // No upload is needed: the map picture is embedded in the content.
        sendChat(chat, "");
    }

    /** A device file goes up first; a file already on the server is sent by its resId. */
    private void sendFiles(final ChatFile item) {
        ChatDocument document = new ChatDocument();
        // localNet 0 is a device file, uploaded first; otherwise the file is on the server and is
        // referred to by resId.
        if (item.getLocalNet() == 0) {
            File file = new File(item.getPath());
            document.setFile(item);
            document.setName(file.getName());
            Chat chat = saveChat(ReflectUtil.toJsonString(document), 12);
            checkFileExist(chat, file);
        } else {
            // Made a reference once: resId "abc" of chat 9 becomes "ref:9:abc"; an empty id, or
            // one already starting with "ref", stays as it is.
            if (item.getResId().length() > 0 && !item.getResId().startsWith("ref")) {
                item.setResId("ref:" + item.getChatId() + ":" + item.getResId());
            }
            document.setFile(item);
            document.setName(item.getName());
            final Chat chat = saveChat(ReflectUtil.toJsonString(document), 12);
            // Already on the server (upload state 1).
            chat.setUploadState(1);
            SeuMobileUtil.checkLimitAndSpace(item.getSize(), new SeuMobileUtil.CheckLimitSpaceListener() {
                @Override
                public void checkFail() {
                }

                @Override
                public void checkDone() {
                    sendChat(chat, item.getResId());
                }
            });
        }
    }

    private void checkFileExist(final Chat chat, final File file) {
        // The size check comes first; a failed check does nothing further.
        SeuMobileUtil.checkLimitAndSpace(file.length(), new SeuMobileUtil.CheckLimitSpaceListener() {
            @Override
            public void checkFail() {
            }

            @Override
            public void checkDone() {
                // doUpload sends the whole file; doSecondUpload means the server already has it,
                // so only its signature is sent.
                SeuMobileUtil.checkFileExist(file, new SeuMobileUtil.CheckFileExistListener() {
                    @Override
                    public void doUpload() {
                        uploadToServer(chat, file);
                    }

                    @Override
                    public void doSecondUpload(String resId) {
                        ChatOperationUtil.setResId(chat, resId);
                        secondUploadToServer(chat, file);
                    }
                });
            }
        });
    }

    /** Stores the message's file on the server; then ProgressEvent(chat, 1) sends the message. */
    private void uploadToServer(final Chat chat, File file) {
        final int type = chat.getContentType();
        RequestParams params = new RequestParams();
        try {
            params.put("upload", file, "application/octet-stream");
        } catch (FileNotFoundException e) {
            SeuLogUtil.error(e);
        }
        // Photos send their thumbnail along as base64, with its size.
        if (type == 10) {
            ChatThumb thumb = chat.getChatPhoto().getThumb();
            params.put("thumb", thumb.getEmbed());
            params.put("thumbFormat", "jpg");
            params.put("thumbWidth", thumb.getWidth());
            params.put("thumbHeight", thumb.getHeight());
        }
        // The extension without the dot: "a.b.pdf" gives "pdf", and a name without a dot gives "".
        int dot = file.getName().lastIndexOf(".");
        params.put("format", dot == -1 ? "" : file.getName().substring(dot + 1));
        params.put("fileName", file.getName());
        params.put("toUserId", targetId);
        params.put("fromUserId", userId);
        SeuHttpClient.getClient().post(Urls.MSG_FILE_UPLOAD_URL, params, new FileIdsHandler(chat) {
            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);
                // Only documents report progress; 512 of 2048 bytes stores 25.
                if (type == 12 && totalSize > 0) {
                    SettingManager.FILE_PROCESS.put(chat.getId(), (int) (bytesWritten * 100 / totalSize));
                    // State 0 makes acceptProgressEvent redraw the bar.
                    EventBus.getDefault().post(new ProgressEvent(chat.getId(), 0));
                }
            }
        });
    }

    /** The server has the file already: it is stored again under this message by its signature. */
    private void secondUploadToServer(final Chat chat, File file) {
        RequestParams params = new RequestParams();
        JSONObject fileSign = new JSONObject();
        try {
            // The file's signature: a full MD5 plus head and tail values from FileMetaUtil.
            fileSign.put("fullMD5", FileMetaUtil.getFileMeta(file).getMd5());
            fileSign.put("headMD5", FileMetaUtil.getFileMeta(file).getHeader());
            fileSign.put("tailMD5", FileMetaUtil.getFileMeta(file).getTail());
            int dot = file.getName().lastIndexOf(".");
            // Here the format keeps its dot, for example ".pdf".
            fileSign.put("format", dot == -1 ? "" : file.getName().substring(dot));
            fileSign.put("name", file.getName());
        } catch (JSONException e) {
            SeuLogUtil.error(e);
        }
        params.put("fileSign", fileSign.toString());
        // No thumbnail goes along.
        params.put("thumb", "{}");
        SeuHttpClient.getClient().post(Urls.MSG_FILE_SECOND_UPLOAD_URL, params, new FileIdsHandler(chat));
    }

    /** Reads the stored file's ids into the message, or marks it failed. */
    private class FileIdsHandler extends SudyJsonHttpResponseHandler {
        private final Chat chat;

        FileIdsHandler(Chat chat) {
            this.chat = chat;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            // The progress entry is removed in either case.
            SettingManager.FILE_PROCESS.remove(chat.getId());
            JSONObject data = response == null ? null : response.optJSONObject("data");
            // Anything but result "1" with data fails the message.
            if (data == null || !"1".equals(response.optString("result"))) {
                fail();
                return;
            }
            // The server's resource and thumbnail ids go into the message content.
            ChatOperationUtil.setResId(chat, data.optString("resId"));
            ChatOperationUtil.setThumbResId(chat, data.optString("thumbId"));
            if (chat.getContentType() == 10) {
                // the server keeps the thumbnail now
                ChatPhoto chatPhoto = chat.getChatPhoto();
                chatPhoto.getThumb().setEmbed("");
                chat.setChatPhoto(chatPhoto);
            }
            // State 1 reaches acceptProgressEvent, which sends the message if it belongs to this
            // group.
            EventBus.getDefault().post(new ProgressEvent(chat, 1));
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
            SettingManager.FILE_PROCESS.remove(chat.getId());
            fail();
        }

        private void fail() {
            // Marked failed (3), stored and shown.
            chat.setDeliverStatus(3);
            try {
                chatDao.createOrUpdate(chat);
            } catch (SQLException e) {
                SeuLogUtil.error(e);
            }
            onSendChat(chat, 3);
        }
    }

    // ---- voice

    private final DialogClusterContentView.VoiceListener voiceListener = new DialogClusterContentView.VoiceListener() {
        @Override
        public void setDown(View v, MotionEvent event) {
            // Without the microphone nothing is recorded.
            if (ContextCompat.checkSelfPermission(DialogClusterActivity.this, DANGEROUS_PERMISSIONS[0]) != PackageManager.PERMISSION_GRANTED) {
                ToastUtil.show("请到设置中手动授予麦克风权限");
                return;
            }
            voiceTip.setText(getString(R.string.chat_sound_tip_1));
            voiceTip.setBackgroundResource(0);
            areaCancel.setVisibility(View.VISIBLE);
            // Recording needs mounted external storage.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                toast("内存卡不可用！");
                return;
            }
            // The flag is shared with DialogPersonActivity, so a press while a recording runs
            // starts no second one.
            if (!DialogPersonActivity.isRecording) {
                DialogPersonActivity.isRecording = true;
                startRecording();
            }
        }

        @Override
        public void setMove(View v, MotionEvent event, boolean move) {
            // true shows the first tip; false shows the second tip on the cancel background.
            if (move) {
                voiceTip.setText(getString(R.string.chat_sound_tip_1));
                voiceTip.setBackgroundResource(0);
            } else {
                voiceTip.setText(getString(R.string.chat_sound_tip_2));
                voiceTip.setBackgroundResource(R.drawable.corner_view_dialog_tip_cancel);
            }
        }

        @Override
        public void setUp(View v, MotionEvent event, boolean send) {
            areaCancel.setVisibility(View.INVISIBLE);
            // When send is false the recording is deleted.
            stopRecording(send);
        }
    };

    private void startRecording() {
        isStopped = false;
        // Made once and reused for later recordings.
        if (recorder == null) {
            recorder = new Mp3Recorder();
            recorder.setOnRecordListener(new Mp3Recorder.OnRecordListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onRecording(int time, double volume) {
                    // The volume arrives off the main thread, so the image is set on the main
                    // thread.
                    AsyncUtil.runOnMainThread(() -> voiceImage.setImageResource(volumeImage(volume)));
                }

                @Override
                public void onStop() {
                }
            });
        }
        // A press while still recording does not restart the recording.
        if (!recorder.isRecording()) {
            try {
                startTime = System.currentTimeMillis();
                // Named by its start time until the message id is known.
                fullPath = SettingManager.DIALOG_VOICE_PATH + "/" + startTime + ".mp3";
                recorder.startRecording(SettingManager.DIALOG_VOICE_PATH + "/", startTime + ".mp3");
            } catch (IOException e) {
                SeuLogUtil.error(e);
                toast(e.getLocalizedMessage());
            }
        }
    }

    private static int volumeImage(double volume) {
        int[] images = {R.drawable.recordingbkg0012x, R.drawable.recordingbkg0022x, R.drawable.recordingbkg0032x,
                R.drawable.recordingbkg0042x, R.drawable.recordingbkg0052x, R.drawable.recordingbkg0062x,
                R.drawable.recordingbkg0072x};
        // The volume is cut to an int, halved and clamped to 0..6: 5.9 gives 2, and 20 gives 6.
        return images[Math.min(6, Math.max(0, (int) volume / 2))];
    }

    /** Ends the recording: one second or longer is sent as a voice message, unless cancelled. */
    private void stopRecording(final boolean send) {
        // With nothing recording, only the shared flag is reset.
        if (isStopped || recorder == null) {
            DialogPersonActivity.isRecording = false;
            return;
        }
        isStopped = true;
        recorder.stopRecording();
        // Length in ms.
        final long length = System.currentTimeMillis() - startTime;
        DialogPersonActivity.isRecording = false;
        File file = new File(fullPath);
        // Under a second (800 ms, say, which also shows a toast) or cancelled: the file is deleted
        // and nothing is sent.
        if (length < 1000 || !send) {
            if (length < 1000) {
                toast("录音时间太短！");
            }
            file.delete();
            return;
        }
        if (!file.exists()) {
            return;
        }
        ChatSound chatSound = new ChatSound();
        ChatAudio chatAudio = new ChatAudio();
        // The length is stored in ms.
        chatAudio.setTimeLength((int) length);
        chatSound.setAudio(chatAudio);
        Chat chat = saveChat(ReflectUtil.toJsonString(chatSound), 11);
        // Renamed to the message id, so sendChat's rename to the server id finds it.
        File renamed = ZipUtil.renameFile(file, chat.getId() + ".mp3");
        chatAudio.setPath(renamed.getAbsolutePath());
        chat.setChatSound(chatSound);
        try {
            chatDao.createOrUpdate(chat);
        } catch (SQLException e) {
            SeuLogUtil.error(e);
        }
        // Uploaded first; the ProgressEvent then sends it.
        sendMsg(chat, renamed.getAbsolutePath());
    }

    // ---- events

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveChatMsgEvent(ReceiveChatMsgEvent event) {
        final Chat chat = event.chat;
        // Messages of this chat are appended; messages of other chats may show a tip.
        if (chat.getMyId().equals(userId) && chat.getChatterId().equals(targetId)) {
            // Before the chat view exists, the message is not shown here.
            if (listView == null) {
                return;
            }
            needToPosition = false;
            chatData.add(chat);
            newMsgTime = chat.getTimeStamp();
            queryHeads();
            render();
        } else if (otherMsgView != null && !ChatOperationUtil.checkTroubleFree(chat)) {
            // A newer tip restarts the 5 s timer.
            handler.removeCallbacks(hideTip);
            // Shown for 5 s, unless checkTroubleFree holds for the message.
            otherMsgView.setText(ChatOperationUtil.getOtherMsgTip(this, chat));
            otherMsgView.setVisibility(View.VISIBLE);
            // Tapping the tip opens that message's chat.
            otherMsgView.setOnClickListener(v -> ChatOperationUtil.startDialog(this, chat));
            handler.postDelayed(hideTip, 5000);
        }
    }

    private final Runnable hideTip = () -> otherMsgView.setVisibility(View.GONE);

    /** From this chat's rows: a delete (type 0) or a resend (type 1). */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void acceptAdapterEvent(MsgAdapterEvent event) {
        if (event.type == 0) {
            // After a delete, readNew reads from the given time.
            newMsgTime = event.timeStamp;
        } else if (event.type == 1 && targetId.equals(event.chat.getChatterId())) {
            // Only rows of this group are resent.
            sendMsg(event.chat, event.filePath);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void acceptProgressEvent(ProgressEvent event) {
        if (listView == null) {
            return;
        }
        // State 0 shows the bar at the stored percent and state 2 hides it; a missing percent
        // shows as 100.
        if (event.state == 0 || event.state == 2) {
            // Rows tag their progress bar with the message id.
            ProgressBar progressBar = listView.findViewWithTag(event.id);
            if (progressBar != null) {
                Integer percent = SettingManager.FILE_PROCESS.get(event.id);
                progressBar.setVisibility(event.state == 0 ? View.VISIBLE : View.GONE);
                progressBar.setProgress(percent == null ? 100 : percent);
            }
        } else if (event.state == 1 && event.chat != null && targetId.equals(event.chat.getChatterId())) {
            // State 1 means the upload finished; the message goes out with its resource id.
            sendChat(event.chat, resIdOf(event.chat));
        }
    }

    private final FileDownMngr.ProgressChange progressChange = new FileDownMngr.ProgressChange() {
        @Override
        public void onSuccess(String key) {
            // Download bars are found by using the download key as their tag.
            ProgressBar progressBar = listView == null ? null : listView.findViewWithTag(key);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onFailure(String key) {
        }

        @Override
        public void onProgressChange(String key, int percent) {
            ProgressBar progressBar = listView == null ? null : listView.findViewWithTag(key);
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(percent);
            }
        }
    };

    // ---- the screen's life

    @Override
    protected void onResume() {
        super.onResume();
        // This chat stays the current conversation while on screen; onPause clears it.
        MessageSaveUtil.setCurrentConversation(userId, targetId);
        FileDownMngr.getInstance().addListenner(progressChange);
        MNotification.clearNotification(getApplicationContext());
        // Messages stored while the screen was paused are appended.
        if (fromPause && listView != null) {
            readNew();
        }
        fromPause = false;
        // Removed first, so only one poll chain runs.
        handler.removeCallbacks(pollRunnable);
        handler.postDelayed(pollRunnable, 20000);
    }

    @Override
    protected void onPause() {
        MessageSaveUtil.setCurrentConversation("", "");
        FileDownMngr.getInstance().removeListenner(progressChange);
        handler.removeCallbacks(pollRunnable);
        fromPause = true;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Drops the poll, a pending forward, the tip timer and a pending mention dialog.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        exitActivity();
    }

    /** Keeps the text not sent as the group's draft and leaves. */
    public void exitActivity() {
        if (getCurrentFocus() != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        if (emotionView != null) {
            // The text is saved as it is, empty or not; initChat puts it back.
            SeuMobileUtil.saveLastMsg(this, targetId, emotionView.getContent());
        }
        finish();
    }
}
