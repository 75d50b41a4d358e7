/*
 * Runs one conversation between the signed-in user and a target address ("u:" person or "b:" box),
 * keeping chatData, an in-memory copy of t_m_chat rows that DialogPersonAdapter displays.
 * MyReadChatTask pages history backwards from the local database; when local rows run short,
 * getMsgDataFromNet fetches a page from the server, MyInsertChatDBTask stores it and the page is
 * read again. Outgoing messages are saved with deliverStatus 1, media is uploaded over HTTP, and
 * sendChat delivers over XMPP, whose reply sets the final status and may swap the temporary id.
 * EventBus events, registered only between onResume and onPause, feed incoming messages, upload
 * progress and resends into this flow.
 */
package com.minonix.iportal.msg.dialog;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.buihha.audiorecorder.Mp3Recorder;
import com.bumptech.glide.Glide;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Message;
import com.minonix.iportal.db.msg.content.ChatDocument;
import com.minonix.iportal.db.msg.content.ChatPhoto;
import com.minonix.iportal.db.msg.content.ChatPosition;
import com.minonix.iportal.db.msg.content.ChatSound;
import com.minonix.iportal.db.msg.content.ChatVideo;
import com.minonix.iportal.db.msg.content.obj.ChatAudio;
import com.minonix.iportal.db.msg.content.obj.ChatFile;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;
import com.minonix.iportal.db.msg.content.obj.ChatVideoObj;
import com.minonix.iportal.db.user.Friend;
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
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.FileMetaUtil;
import com.minonix.iportal.util.FriendUtil;
import com.minonix.iportal.util.HtmlUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.MessageSaveUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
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
import com.minonix.iportal.view.DialogContentView;
import com.minonix.iportal.xlistview.DownMoreListView;
import com.umeng.analytics.MobclickAgent;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人会话
 */
public class DialogPersonActivity extends SudyActivity implements DownMoreListView.IDListViewListener {

    /**
     * Age in milliseconds after which initData turns a row still in deliverStatus 1 into 3; with
     * 50000, a row stamped more than 50 seconds before the screen loads is flipped.
     */
    private static final long timeout = 50000L;
    /**
     * Only the microphone permission is listed; checkPermissions requests every entry not yet
     * granted, and setDown checks index 0 before each recording.
     */
    private String[] DANGEROUS_PERMISSIONS = new String[]{Manifest.permission.RECORD_AUDIO};
    private DBHelper dbHelper;
    private Dao<Chat, String> chatDao;
    private Dao<Friend, Long> friendDao;
    /**
     * Backing list shared by reference with the adapter, oldest message at index 0 and newest at
     * the end: history pages are inserted at the front, while sent and received messages are
     * appended. Tasks, EventBus handlers and network callbacks all change it, and each change is
     * followed by render or notifyDataSetChanged.
     */
    private List<Chat> chatData = new ArrayList<>();
    private DownMoreListView listView;
    private DialogContentView emotionView;
    private DialogPersonAdapter dialogAdapter;
    /**
     * Conversation address taken from the intent; its prefix ("u:", "b:", or exactly "b:0")
     * decides the title-bar buttons, the input visibility and whether httpQueryBox runs. It is
     * also the chatterId filter in every local query.
     */
    private String targetId = "";
    /**
     * Signed-in user as an Address string built with scheme "u"; stored as myId on every outgoing
     * row and used as the myId filter, so local queries only match once it is set. onCreate
     * finishes the screen when no user is logged in.
     */
    private String userId = "";
    private String userName = "";
    private String targetName = "";
    /**
     * Exclusive upper timeStamp bound for the next backward page; each locally displayed page
     * moves it to the timestamp of the oldest row just loaded, so repeated loads walk further into
     * history.
     */
    private long lastMsgTime = System.currentTimeMillis();
    /**
     * Exclusive lower timeStamp bound used by MyReadNewChatTask after a pause, so only rows newer
     * than the last one shown are appended. Sending, receiving and loading all move it forward.
     */
    private long newMsgTime = System.currentTimeMillis();
    /**
     * Read by render together with isLastRow and position: isLastRow jumps to the bottom;
     * otherwise, when this is true, the view is restored near the rows that were on screen before
     * a page was inserted at the front.
     */
    private boolean needToPosition = true;
    /**
     * Number of rows handlerChats just inserted at the front (or the list size after a send), used
     * by render as the index to scroll back to.
     */
    private int position = 0;
    private boolean isLastRow = true;
    /**
     * Set in onPause and read in onResume to choose between a full reload through initData and
     * only appending rows newer than newMsgTime.
     */
    private boolean fromPause = false;
    /**
     * Id of the oldest row shown from the database so far; sent as the anchor messageId of server
     * history requests and compared in MyInsertChatDBTask to tell a history fetch from a poll
     * fetch. While it is empty, MyReadChatTask goes to the network whenever the device is online.
     */
    private String messageId = "";
    /**
     * Set by getMsgDataFromNet before its request. When MyReadChatTask then sees it true, it keeps
     * to local rows and first drops the `length` rows it put at the front on the previous pass, so
     * the re-read page replaces them instead of duplicating them. onLoadMore clears it again.
     */
    private boolean useNetMethod = false;
    /**
     * Read from the "isNative" extra only when a refChat is forwarded; refSend sends the chat's
     * file as a new local document when it is 1 and resends the chat content otherwise.
     */
    private int isNative;

    // audio
    private LinearLayout areaCancel;
    private ImageView voiceImage;
    private TextView voiceTip;
    /**
     * Milliseconds between startRecording and stopRecording; stopRecording discards any recording
     * under 1000 ms.
     */
    private long voiceLength = 0;
    private long startTime = 0;
    private long endTime = 0;
    private String audioFileName;

    // photo
    private String filePath;
    /**
     * Chats of content type 1 or 10, rebuilt from chatData on every render and handed to the
     * adapter; finish clears it.
     */
    public ArrayList<Chat> photoChatList = new ArrayList<>();
    /**
     * Full path of the file being recorded, set by startRecording; setUp deletes that file when
     * isError is set.
     */
    private String fullPath;
    private Mp3Recorder mRecorder;
    private ImageView emptyView;
    /**
     * ShowHeadResult cache keyed by Long and shared with the adapter by reference; MyReadChatTask
     * merges in results for the chatter path of every row it displays.
     */
    private Map<Long, ShowHeadResult> map = new HashMap<>();

    /**
     * Resends a chat forwarded through the "refChat" extra, posted two seconds after onCreate,
     * after rewriting its owner, chatter and name to this conversation. With isNative 1 it goes
     * through sendFiles as a local file. Otherwise a chat already delivered (status 2) reuses its
     * server resource id and goes straight to sendChat, while any other chat is resent from its
     * local path through sendMsg.
     */
    Runnable refSend = new Runnable() {
        @Override
        public void run() {
            refChat.setMyId(userId);
            refChat.setChatterId(targetId);
            refChat.setChatterName(targetName);
            if (isNative == 1) {
                ChatFile chatFile = refChat.getChatDocument().getFile();
                if (null != chatFile) {
                    // localNet 0 makes sendFiles take its local branch: a new document chat is
                    // saved and the file at getPath() is checked and uploaded.
                    chatFile.setLocalNet(0);
                }
                sendFiles(chatFile);
            } else {
                if (refChat.getDeliverStatus() == 2) {
                    refChat.setUploadState(1);
                    DialogPersonActivity.this.onSendChat(refChat, 1);
                    String resId = "";
                    // Each content type keeps its resource id in a different object: the picture
                    // for 10, the audio for 11, the file for 12 and the video for 15; any other
                    // type sends with an empty id, which sendChat treats as no attachment.
                    if (refChat.getContentType() == 10) {
                        resId = refChat.getChatPhoto().getPic().getResId();
                    } else if (refChat.getContentType() == 11) {
                        resId = refChat.getChatSound().getAudio().getResId();
                    } else if (refChat.getContentType() == 12) {
                        resId = refChat.getChatDocument().getFile().getResId();
                    } else if (refChat.getContentType() == 15) {
                        resId = refChat.getChatVideo().getVideo().getResId();
                    }
                    sendChat(refChat, resId);
                } else {
                    // onSendChat with state 1 appends the chat to chatData before the send starts,
                    // so it is listed while the upload or delivery is pending.
                    DialogPersonActivity.this.onSendChat(refChat, 1);
                    if (refChat.getContentType() == 10) {
                        // For photos the thumbnail path is the one sent; onActivityResult stores
                        // the picked file itself as that path.
                        sendMsg(refChat, refChat.getChatPhoto().getThumb().getPath());
                    } else if (refChat.getContentType() == 11) {
                        sendMsg(refChat, refChat.getChatSound().getAudio().getPath());
                    } else if (refChat.getContentType() == 12) {
                        sendMsg(refChat, refChat.getChatDocument().getFile().getPath());
                    } else if (refChat.getContentType() == 15) {
                        sendMsg(refChat, refChat.getChatVideo().getVideo().getPath());
                    } else {
                        sendMsg(refChat, "");
                    }
                }
            }
        }
    };
    private Chat refChat;
    private TextView rightText;

    /**
     * Re-posts itself every 20 seconds while handler is non-null; onStop nulls both handler and
     * this field, so the next tick returns early and the loop ends. Each tick, when
     * checkPreMessage finds a delivered row without a preMessageId and the screen is not paused,
     * the server is asked for the messages before that row.
     */
    Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (handler == null) {
                return;
            }
            // Rescheduling before any check keeps polling alive even on ticks that do nothing.
            handler.postDelayed(this, 20000);
            if (checkPreMessage()) {
                if (stop) {
                    return;
                }
                // index was set by checkPreMessage in the condition above, so this is the newest
                // delivered row that still lacks a preMessageId.
                String messageId = chatData.get(index).getId();
                getMsgDataFromNet(messageId);
            }
        }
    };
    /**
     * True from onPause to onResume, so poll ticks make no network request while the screen is
     * hidden.
     */
    private boolean stop = false;
    private int index = 0;

    /**
     * True only when httpQueryBox enabled the read-all text for a box; the right-side click calls
     * httpReadMessage only then.
     */
    private boolean isVisible = false;

    /**
     * Stops onLoadMore from starting a second page while one is loading; render clears it.
     */
    private boolean isLoadingMore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set on the window before setContentView so the layout resizes above the keyboard and the
        // keyboard does not open on entry.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onCreate(savedInstanceState);
        Map<String, Object> map = new HashMap<>();
        map.put("className", "DialogPersonActivity");
        map.put("eventId", "dialogPersonA");
        map.put("value", "个人会话");
        // Records an analytics event through MobclickAgent carrying the class name, event id and a
        // label.
        MobclickAgent.onEventObject(activity, "dialogPersonA", map);
        setContentView(R.layout.activity_dialog_person);

        // The microphone permission is requested up front except when Urls.TargetType is 201.
        if (Urls.TargetType != 201) checkPermissions();

        Intent intent = this.getIntent();
        targetId = intent.getStringExtra("targetId");
        targetName = intent.getStringExtra("targetName");
        SeuMobileUtil.boxId = targetId;

        User loginUser = SeuMobileUtil.getCurrentUser();
        if (loginUser == null) {
            finish();
            return;
        }
        // Later comparisons (onReceiveChatMsgEvent, all queries) expect this exact Address string
        // form, so the same construction must be used wherever the owner id is built.
        userId = new Address("u", loginUser.getId() + "").toString();
        userName = loginUser.getUserName();
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            toast("内存卡不可用,部分消息无法发送！");
        }

        // The title defaults to the intent name; for a person, a non-empty remark in the friend
        // row owned by this user replaces it. targetName itself stays unchanged and is what
        // outgoing chats store as chatterName. Database errors only log and keep the default.
        String initTargetName = targetName;
        try {
            friendDao = DBHelper.getInstance(this).getFriendDao();
            if (targetId.startsWith("u:")) {
                QueryBuilder<Friend, Long> ownerBuilder = friendDao.queryBuilder();
                ownerBuilder.where().eq("userId", new Address(targetId).getPath()).and().eq("ownerId", new Address(userId).getPath());
                List<Friend> friends = ownerBuilder.query();
                if (friends != null && friends.size() > 0) {
                    if (friends.get(0).getRemark() != null && friends.get(0).getRemark().length() > 0) {
                        initTargetName = friends.get(0).getRemark();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }

        leftImage = findViewById(R.id.title_back);
        centerView = findViewById(R.id.title_name);
        rightImage = findViewById(R.id.title_rightTv);
        rightText = findViewById(R.id.right_actionbar_text_base);
        rightText.setText("全部已读");
        leftImage.setOnClickListener(backListener);
        // Both the icon and the text share rightListener, which branches on the target type rather
        // than on which view was tapped.
        centerView.setText(initTargetName);
        rightImage.setImageDrawable(getResources().getDrawable(R.drawable.person_head_icon));
        rightImage.setOnClickListener(rightListener);
        rightText.setOnClickListener(rightListener);
        // Person chats show the detail icon; every other target hides both, and httpQueryBox may
        // later reveal the read-all text for a box.
        if (targetId.startsWith("u:")) {
            rightText.setVisibility(View.GONE);
            rightImage.setVisibility(View.VISIBLE);
        } else {
            rightText.setVisibility(View.GONE);
            rightImage.setVisibility(View.GONE);
        }

        listView = findViewById(R.id.dialogListView);
        listView.setPullLoadMoreEnable(true);
        listView.setDListViewListener(this);
        rootCon = findViewById(R.id.rootcon);
        // The adapter receives chatData and the head map by reference, so in-place changes only
        // need a notify.
        dialogAdapter = new DialogPersonAdapter(this, chatData, this.map, rootCon);
        listView.setAdapter(dialogAdapter);

        emotionView = findViewById(R.id.dialog_content_layout);
        // Restores the draft that exitActivity saved for this target.
        String lastMsg = SeuMobileUtil.queryLastContent(this, targetId);
        emotionView.setContent(lastMsg);
        emotionView.setActivity(this);

        // Hides input for these target types or when Urls.SendMsg is 0; checkUserBlack applies the
        // same rule when it decides visibility again later.
        if (Urls.TargetType == 241 || Urls.TargetType == 901 || Urls.SendMsg == 0) {
            emotionView.setVisibility(View.GONE);
        }

        // Each of these three branches hides the input; only for a person does checkUserBlack
        // later decide whether to show it again. Targets with any other prefix keep the visibility
        // set above.
        if (targetId.equals("b:0")) {
            emotionView.setVisibility(View.GONE);
        } else if (targetId.startsWith("u:")) {
            emotionView.setVisibility(View.GONE);
            checkUserBlack();
        } else if (targetId.startsWith("b:") && (!targetId.equals("b:0"))) {
            emotionView.setVisibility(View.GONE);
        }

        // Blank or whitespace-only text is rejected; otherwise saveChat stores and lists the row
        // as content type 0 and sendChat delivers it without an attachment.
        emotionView.setSendListerner(content -> {
            if (content.trim().length() == 0) {
                toast(getResources().getString(R.string.tip_gmsg_nocontent));
                return;
            }
            Chat chat = saveChat(content, 0);
            sendChat(chat, "");
        });
        emotionView.setVoiceListener(new DialogContentView.VoiceListener() {

            // Starts recording only with microphone permission and mounted storage. The static
            // isRecording flag stops a second start while one is running. voiceTip and areaCancel
            // are looked up further down in onCreate, which has finished before any touch arrives.
            @Override
            public void setDown(View view, MotionEvent event) {
                if (ContextCompat.checkSelfPermission(DialogPersonActivity.this, DANGEROUS_PERMISSIONS[0]) != PackageManager.PERMISSION_GRANTED) {
                    ToastUtil.show("请到设置中手动授予麦克风权限");
                    return;
                }

                voiceTip.setText(getResources().getString(R.string.chat_sound_tip_1));
                voiceTip.setBackgroundDrawable(null);
                areaCancel.setVisibility(View.VISIBLE);

                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    toast("内存卡不可用！");
                    return;
                }
                // isError is cleared once a recording starts, so setUp goes on to stopRecording
                // unless an error was flagged in between.
                if (!isRecording) {
                    isRecording = true;
                    startRecording();
                    isError = false;
                }
            }

            @Override
            public void setUp(View view, MotionEvent event, boolean send) {
                areaCancel.setVisibility(View.INVISIBLE);
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    return;
                }
                // After a flagged error the partial file is removed and both flags reset, so the
                // next press can start afresh and stopRecording's isStopped guard skips any later
                // stop.
                if (isError) {
                    File file = new File(fullPath);
                    if (file.exists()) {
                        file.delete();
                    }
                    isStopped = true;
                    isRecording = false;
                    return;
                }
                stopRecording(send);
            }

            @Override
            public void setMove(View view, MotionEvent event, boolean move) {
                if (move) {
                    voiceTip.setText(getResources().getString(R.string.chat_sound_tip_1));
                    voiceTip.setBackgroundDrawable(null);
                } else {
                    voiceTip.setText(getResources().getString(R.string.chat_sound_tip_2));
                    voiceTip.setBackgroundResource(R.drawable.corner_view_dialog_tip_cancel);
                }
            }
        });

        // Looked up after the voice listener is registered; the listener only reads them during
        // touches.
        areaCancel = findViewById(R.id.dialog_cancel_layout);
        voiceImage = findViewById(R.id.dilaog_voice_volumn_img);
        voiceTip = findViewById(R.id.chat_sound_tip);
        emptyView = findViewById(R.id.dialog_empty_view);
        Glide.with(this).asGif().load(R.drawable.native_app_state_loading).into(emptyView);

        otherMsgView = findViewById(R.id.other_msg_tip);

        if (mRecorder == null) {
            mRecorder = new Mp3Recorder();
        }
        // onRecording passes the current volume to updateDisplay; start and stop need no handling
        // here.
        mRecorder.setOnRecordListener(new Mp3Recorder.OnRecordListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onRecording(int time, double volume) {
                updateDisplay(volume);
            }

            @Override
            public void onStop() {

            }
        });

        // First poll tick runs 20 seconds after creation; pollRunnable keeps re-posting itself
        // from then on.
        handler = new Handler();
        handler.postDelayed(pollRunnable, 20000);

        //查消息盒子
        httpQueryBox();

        //接受shareItem
        refChat = (Chat) getIntent().getExtras().get("refChat");
        // A forwarded chat is sent through refSend after two seconds on its own local Handler,
        // which is not the field that onStop clears.
        if (refChat != null) {
            isNative = getIntent().getExtras().getInt("isNative");
            Handler handler = new Handler();
            handler.postDelayed(refSend, 2000);
        }
    }

    /**
     * Gathers every listed permission not yet granted and requests them together with request code
     * 1000; onRequestPermissionsResult handles the answer, not onActivityResult.
     */
    private void checkPermissions() {
        List<String> permissionList = new ArrayList<>();
        for (int i = 0; i < DANGEROUS_PERMISSIONS.length; i++) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, DANGEROUS_PERMISSIONS[i]);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(DANGEROUS_PERMISSIONS[i]);
            }
        }
        if (permissionList.size() > 0) {
            ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), 1000);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result is checked, matching the single permission requested; denial just
        // shows a hint, and setDown refuses to record until it is granted.
        if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            ToastUtil.show("请求权限失败，请手动允许后重试。");
        }
    }

    private Handler handler;
    private Handler hideHandler = new Handler();
    private int length = 0;

    /**
     * With a path, the file must exist. Audio (type 11) goes through the size and space check
     * straight to uploadToServer, while other types go through checkFileExist, which can skip the
     * upload when the server already holds the file. Without a path the chat is sent as it is. A
     * failed size check runs the empty checkFail, leaving the row in its current state.
     */
    private void sendMsg(final Chat item, String filePath) {
        if (filePath != null && filePath.length() > 0) {
            final File file = new File(filePath);

            if (!file.exists()) {
                toast("获取文件失败");
                return;
            }
            // Audio skips checkFileExist and always goes to the full upload.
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
        } else {
            sendChat(item, "");
        }
    }

    /**
     * 判断是否存在preMessageId为空的已送达消息
     *
     * @return
     */
    private boolean checkPreMessage() {
        // Scans from the newest row down to index 1 (index 0 is not examined) and reports the
        // newest delivered row whose preMessageId is null or empty, storing its position in index.
        // Example: with five rows where rows 2 and 4 qualify, index becomes 4.
        int length = chatData.size();
        for (int i = length - 1; i > 0; i--) {
            Chat chat = chatData.get(i);
            if (chat.getPreMessageId() == null || chat.getPreMessageId().equals("")) {
                if (chat.getDeliverStatus() == 2) {
                    index = i;
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onLoadMore() {
        // Pull-to-load of an older page: isLastRow false keeps render from jumping to the bottom,
        // and useNetMethod false lets MyReadChatTask choose again between local rows and the
        // server.
        if (isLoadingMore) {
            return;
        }
        isLoadingMore = true;
        isLastRow = false;
        useNetMethod = false;
        new MyReadChatTask().execute();
    }

    @SuppressWarnings("unchecked")
    private void initData() {
        // Full reload: clears the list, marks stale sending rows as failed, marks row "-1" as
        // dealt when the target is "b:0", then reads a page backwards from lastMsgTime.
        chatData.clear();
        try {
            chatDao = getHelper().getChatDao();
            //添加超时判断逻辑:发送超过50秒的单聊消息状态为超时
            String executeStr = "update t_m_chat set deliverStatus = ? where deliverStatus = ? and timeStamp < ?";
            // The raw update has no conversation filter, so it applies to stale rows of every
            // conversation. Example: at now = 1,000,000 ms, rows with status 1 and timeStamp below
            // 950,000 become status 3.
            String[] args = {String.valueOf(3), String.valueOf(1), String.valueOf(System.currentTimeMillis() - timeout)};
            chatDao.executeRaw(executeStr, args);
            // Only this one fixed row id is touched, and only for the "b:0" target.
            if (targetId.equals("b:0")) {
                Chat chat = chatDao.queryForId("-1");
                if (chat != null) {
                    chat.setDeal(true);
                    chatDao.update(chat);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        // Runs after the update has finished, so the first page already shows the timed-out rows
        // as failed.
        new MyReadChatTask().execute();
    }

    @Override
    public void onBackPressed() {
        exitActivity();
    }

    public void exitActivity() {
        // Hides the keyboard using the window token of the focused view, which must exist, hence
        // the check.
        if (getCurrentFocus() != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        if (emotionView.getContent() != null || emotionView.getContent().length() > 0) {
            SeuMobileUtil.saveLastMsg(this, targetId, emotionView.getContent());
        }
        finish();
    }

    View.OnClickListener backListener = v -> exitActivity();

    /**
     * For a person: refresh friends and open the detail screen with request 5013, whose OK result
     * clears the list. For a box: mark the session read, only when the read-all text was enabled.
     */
    View.OnClickListener rightListener = v -> {
        if (targetId.startsWith("u:")) {
            FriendUtil.initFriendFomeNet(this);
            Intent intent = new Intent(this, DialogPersonDetailActivity.class);
            intent.putExtra("targetId", targetId);
            intent.putExtra("targetName", targetName);
            startActivityForResult(intent, 5013);
        } else {
            if (isVisible) {
                httpReadMessage();
            }
        }
    };

    /**
     * Pages arrive newest first, so inserting each at index 0 leaves the oldest at the front: a
     * page [t9, t8, t7] added to [t10] gives [t7, t8, t9, t10]. An empty page disables
     * pull-to-load and stops the spinner without calling render.
     */
    private void handlerChats(List<Chat> list) {
        if (list.size() == 0) {
            listView.setSelection(0);
            dialogAdapter.notifyDataSetChanged();
            listView.setPullLoadMoreEnable(false);
            listView.stopLoadMore();
            return;
        }
        // Rows are prepended one by one rather than added as a block so that the descending page
        // ends up in ascending order.
        for (Chat chat : list) {
            chatData.add(0, chat);
        }
        position = list.size();

        if (position != 0) {
            render();
        }

        // A page shorter than PageSize means no older rows are left, so pull-to-load is turned
        // off; a full page keeps it on.
        if (list.size() < SettingManager.PageSize) {
            listView.setPullLoadMoreEnable(false);
        } else {
            listView.setPullLoadMoreEnable(true);
        }

        needToPosition = true;
    }

    /**
     * 数据库中内容很少时，从服务器获取该会话的消息
     *
     * @param _messageId
     */
    @SuppressWarnings("unchecked")
    private void getMsgDataFromNet(final String _messageId) {
        // Asks the server for up to PageSize messages before _messageId and parses each into a
        // delivered chat (status 2, upload state 1), then passes the batch and anchor to
        // MyInsertChatDBTask. useNetMethod is set first so the following local read trusts the
        // database. On HTTP failure the page is read locally instead.
        useNetMethod = true;
        if (userId.equals("")) {
            return;
        }
        RequestParams params = new RequestParams();
        params.put("ownerId", userId);
        params.put("targetId", targetId);
        params.put("count", SettingManager.PageSize);
        params.put("messageId", _messageId);
        SeuHttpClient.getClient().post(Urls.QUERY_MSG_LIST_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        if (response.getString("result").equals("1")) {
                            JSONArray array = response.getJSONArray("data");
                            List<Chat> chats = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                Chat chat = new Chat();
                                JSONObject chatObj = array.getJSONObject(i);
                                // Each row's preMessageId is the id of the next array element,
                                // linking a row to its neighbour; the last element gets an empty
                                // value. Example: array [A, B, C] gives A→B, B→C and C→"".
                                // insertChatDB keeps any link already stored, so the empty one
                                // does not overwrite it.
                                String preMessageId = ((i + 1) < array.length()) ? array.getJSONObject(i + 1).getString("messageId") : "";
                                chat.setPreMessageId(preMessageId);
                                chat.setContent(chatObj.getString("content"));
                                chat.setContentType(Integer.parseInt(chatObj.getString("contentType")));
                                chat.setDeliverStatus(2);
                                chat.setId(chatObj.getString("messageId"));
                                // A literal "null" string maps businessType to 0. getString throws
                                // JSONException when a key is absent, which the catch below only
                                // logs, so nothing of that page is stored.
                                chat.setBusinessType(chatObj.getString("businessType") == null || chatObj.getString("businessType").equals("null") ? 0 : Integer.parseInt(chatObj.getString("businessType")));
                                if (chatObj.has("businessTypeName")) {
                                    chat.setBusinessTypeName(chatObj.getString("businessTypeName"));
                                }
                                if (chatObj.has("messageType")) {
                                    chat.setMessageType(chatObj.getInt("messageType"));
                                } else {
                                    chat.setMessageType(0);
                                }
                                // Marked as dealt only when isRecent is "0".
                                chat.setDeal(chatObj.getString("isRecent") != null && chatObj.getString("isRecent").equals("0"));
                                int inOut = Integer.parseInt(chatObj.getString("inout"));
                                chat.setInOut(inOut);
                                // inout 0 maps the sender to the chatter and the receiver to myId;
                                // any other value, such as the 1 that saveChat stores for own
                                // messages, maps the sender to myId.
                                if (inOut == 0) {
                                    chat.setMyId(chatObj.getString("toUserId"));
                                    chat.setChatterId(chatObj.getString("fromUserId"));
                                    if (chatObj.has("fromName"))
                                        chat.setChatterName(chatObj.getString("fromName"));
                                } else {
                                    chat.setMyId(chatObj.getString("fromUserId"));
                                    chat.setChatterId(chatObj.getString("toUserId"));
                                    if (chatObj.has("toUserName"))
                                        chat.setChatterName(chatObj.getString("toUserName"));
                                }
                                if (chatObj.has("attributes")) {
                                    chat.setAttributes(chatObj.getString("attributes"));
                                }
                                if (chatObj.has("contentVersion")) {
                                    chat.setVersion(chatObj.get("contentVersion").toString());
                                }
                                chat.setUploadState(1);
                                chat.setTimeStamp(Long.parseLong(chatObj.getString("timeStamp")));
                                chats.add(chat);
                            }
                            // The anchor travels with the batch so MyInsertChatDBTask can tell a
                            // history fetch (anchor equals messageId) from a poll fetch.
                            new MyInsertChatDBTask().execute(chats, _messageId);
                        } else {
                            SeuLogUtil.error(TAG, response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // On failure the page is read locally; useNetMethod is already true, so
                // MyReadChatTask stays local and does not call the server again.
                new MyReadChatTask().execute();
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

        });
    }

    @SuppressWarnings("unchecked")
    private void insertChatDB(final List<Chat> items, final String mi) throws Exception {

        chatDao.callBatchTasks(() -> {
            // This condition reads the messageId field, while the lookup below uses the mi
            // argument.
            if (messageId.length() > 0) {
                Chat chat = chatDao.queryForId(mi);
                if (chat != null && items.size() > 0) {
                    chat.setPreMessageId(items.get(0).getId());
                    chatDao.update(chat);
                }
            }
            // queryForId runs before createOrUpdate so the stored link can be copied onto the new
            // object before it replaces the row.
            for (Chat chat : items) {
                Chat dbChat = chatDao.queryForId(chat.getId());
                if (dbChat != null && dbChat.getPreMessageId() != null && dbChat.getPreMessageId().length() > 0) {
                    chat.setPreMessageId(dbChat.getPreMessageId());
                }
                chatDao.createOrUpdate(chat);
            }
            return null;
        });
    }

    /**
     * Builds an XMPP Message from the chat with contentVersion 1 and, when resId is non-empty, one
     * attachment. If the stored attributes do not parse as JSON the error is only logged and the
     * message is sent without them. onRecieveResponse updates the row and the database; success
     * and failure update the list through onSendChat.
     */
    private void sendChat(final Chat chat, String resId) {
        Message message = new Message();
        message.setId(String.valueOf(chat.getId()));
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
        // Both null and "" mean no attachment, which is how text, position and link messages are
        // sent.
        if (resId != null && !resId.equals("")) {
            message.addAttachment(resId);
        }
        try {
            message.setAttributes(new JSONObject(chat.getAttributes()));
        } catch (JSONException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        XMPPManager.getInstance().sendMessage(message, new IQResponseHandler() {
            private String info = "";

            @Override
            protected void onRecieveResponse(String s) {
                try {
                    JSONObject res = new JSONObject(s);
                    // An empty JSON object leaves the chat and the database untouched.
                    if (res.length() == 0) {
                        return;
                    }
                    String result = res.getString("result");
                    if (result.equals("1")) {
                        chat.setDeliverStatus(2);
                        if (res.getString("timeStamp") != null) {
                            chat.setTimeStamp(Long.parseLong(res.getString("timeStamp")));
                        } else {
                            chat.setTimeStamp(System.currentTimeMillis());
                        }
                    } else {

                        // getInt throws when "code" is absent, so a failure reply without a code
                        // is not saved.
                        int code = res.getInt("code");
                        if (code == 2003
                                || code == 2004
                                || code == 2005
                                || code == 2006
                                || code == 30001
                                || code == 30002
                                || code == 30003) {
                            chat.setDeliverStatus(3);
                            chat.setTimeStamp(System.currentTimeMillis());
                            info = res.getString("reason");
                        } else if (code == 20005) {
                            chat.setDeliverStatus(6);
                            chat.setTimeStamp(System.currentTimeMillis());
                        } else if (code == 20004) {
                            chat.setDeliverStatus(2);
                            chat.setTimeStamp(System.currentTimeMillis());
                        } else if (code == 20001) {
                            chat.setDeliverStatus(7);
                            chat.setTimeStamp(System.currentTimeMillis());
                        } else {
                            chat.setDeliverStatus(3);
                            chat.setTimeStamp(System.currentTimeMillis());
                        }
                        // Logs at most the first 20 characters; a 30-character message contributes
                        // only its first 20.
                        String showStr = "";
                        if (chat.getContent().length() > 20) {
                            showStr = chat.getContent().substring(0, 20);
                        } else {
                            showStr = chat.getContent();
                        }
                        SeuLogUtil.error(SeuUtil.SUDY_TAG, s + "消息内容" + showStr);
                        // A non-empty preMessageId keeps checkPreMessage from choosing this row as
                        // a poll anchor.
                        chat.setPreMessageId("failed");
                    }
                    // Saved under the temporary id first; when a new server id arrives, the raw
                    // UPDATE below rewrites the primary key of that same row.
                    chatDao.createOrUpdate(chat);
                    if (result.equals("1")) {
                        String newId = "";
                        if (res.getString("messageid") != null) {
                            newId = res.getString("messageid");
                        }
                        // A messageid of "0" keeps the temporary id.
                        if (newId != null && !newId.equals("0")) {
                            String updateStr = "update t_m_chat set id=? where id=?";
                            chatDao.executeRaw(updateStr, newId, chat.getId() + "");
                            // Local media files are named after the chat id, so they are renamed
                            // with it: voice as .mp3 and photo or position as .jpg in their
                            // folders, video only when the file lies under DIALOG_FILE_PATH, and
                            // documents (12, 16) not at all. Example: temporary id 123 and server
                            // id 987 turn 123.mp3 into 987.mp3.
                            if (chat.getContentType() == 11) {
                                ZipUtil.renameFile(SettingManager.DIALOG_VOICE_PATH + "/" + chat.getId() + ".mp3", SettingManager.DIALOG_VOICE_PATH + "/" + newId + ".mp3");
                            } else if (chat.getContentType() == 10) {
                                ZipUtil.renameFile(SettingManager.DIALOG_IMAGE_PATH + "/" + chat.getId() + ".jpg", SettingManager.DIALOG_IMAGE_PATH + "/" + newId + ".jpg");
                            } else if (chat.getContentType() == 12 || chat.getContentType() == 16) {
                                // 文件无需重命名
                            } else if (chat.getContentType() == 13) {
                                ZipUtil.renameFile(SettingManager.DIALOG_IMAGE_PATH + "/" + chat.getId() + ".jpg", SettingManager.DIALOG_IMAGE_PATH + "/" + newId + ".jpg");
                            } else if (chat.getContentType() == 15) {
                                String oldFilePath = chat.getChatVideo().getVideo().getPath();
                                if (oldFilePath != null && oldFilePath.length() > 0) {
                                    File file = new File(oldFilePath);
                                    if (file.exists() && oldFilePath.startsWith(SettingManager.DIALOG_FILE_PATH)) {
                                        ZipUtil.renameFile(oldFilePath, SettingManager.DIALOG_FILE_PATH + "/" + newId + ".mp4");
                                    }
                                }
                            }
                            // The list rows get the new id too, so later onSendChat calls still
                            // match by id. chat.setId comes last because the rename and the
                            // comparisons above need the old id.
                            for (Chat item : chatData) {
                                if (item.getId().equals(chat.getId())) {
                                    item.setId(newId);
                                }
                            }
                            chat.setId(newId);
                        }
                    }
                    // The conversation summary is refreshed for failed as well as delivered
                    // results.
                    ChatOperationUtil.updateThisConversation(DialogPersonActivity.this, chat);
                } catch (Exception e) {
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                }
            }

            @Override
            protected void success(String res) {
                if (info != null && info.length() > 0) {
                    toast(info);
                }
                if (chat.getDeliverStatus() == 3) {
                    DialogPersonActivity.this.onSendChat(chat, 3);
                } else if (chat.getDeliverStatus() == 6) {
                    DialogPersonActivity.this.onSendChat(chat, 6);
                } else if (chat.getDeliverStatus() == 7) {
                    DialogPersonActivity.this.onSendChat(chat, 7);
                } else {
                    DialogPersonActivity.this.onSendChat(chat, 2);
                }
            }

            @Override
            protected void failure(int statusCode, String res) {
                SeuLogUtil.error(SeuUtil.SUDY_TAG, "Xmpp fail:" + statusCode + "; " + res);
                ChatOperationUtil.updateThisConversation(DialogPersonActivity.this, chat);
                DialogPersonActivity.this.onSendChat(chat, 3);
            }
        });
    }

    /**
     * The temporary id is a random long rendered as text (it can be negative); sendChat replaces
     * it when the server returns its own id.
     */
    private Chat saveChat(String content, int type) {
        long timeStamp = RandomUtils.nextLong();
        String id = timeStamp + "";
        return saveChat(content, id, type);
    }

    private Chat saveChat(String content, String id, int type) {
        // Builds an outgoing row: inOut 1, deliverStatus 1, uploadState 0 and the current time.
        // Most callers attach a content object afterwards and save again.
        final Chat chat = new Chat();
        chat.setId(id);
        chat.setContentType(type);
        chat.setInOut(1);
        chat.setMyId(userId);//自己的openId
        chat.setChatterId(targetId);//会话的otherId
        chat.setChatterName(targetName);
        chat.setDeliverStatus(1);
        chat.setTimeStamp(System.currentTimeMillis());
        chat.setMessageType(1);
        chat.setVersion("1");
        chat.setContent(content);
        chat.setImReadtype("0");
        chat.setImLinkUrl("");
        chat.setUploadState(0);
        try {
            // The chat is appended to the list before the insert, so it appears even when the
            // insert fails.
            onSendChat(chat, 1);
            chatDao.createOrUpdate(chat);
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        return chat;
    }

    @Override
    protected void onResume() {
        MessageSaveUtil.setCurrentConversation(userId, targetId);
        FileDownMngr.getInstance().addListenner(progressChange);
        MNotification.clearNotification(getApplicationContext());
        // Registration must stay paired with the unregister in onPause; EventBus rejects
        // registering the same subscriber twice.
        EventBus.getDefault().register(this);
        // After a pause only rows newer than newMsgTime are appended, since events that arrived
        // while unregistered were never added to the list.
        if (fromPause) {
            new MyReadNewChatTask().execute();
        } else {
            initData();
        }
        fromPause = false;
        stop = false;
        if (handler == null) {
            handler = new Handler();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        MessageSaveUtil.setCurrentConversation("", "");

        FileDownMngr.getInstance().removeListenner(progressChange);
        EventBus.getDefault().unregister(this);
        fromPause = true;
        stop = true;
        super.onPause();
    }

    /**
     * State 1 appends the chat; any other state copies deliverStatus and uploadState onto every
     * list row with the same id, so an id change made by sendChat must already be in the list.
     * Every call then scrolls to the bottom.
     */
    public void onSendChat(Chat chat, int sendState) {
        if (sendState == 1) {
            chatData.add(chat);
        } else {
            for (Chat item : chatData) {
                if (item.getId().equals(chat.getId())) {
                    item.setDeliverStatus(sendState);
                    item.setUploadState(chat.getUploadState());
                }
            }
        }
        // Moving newMsgTime here keeps MyReadNewChatTask from appending this chat a second time
        // after a pause.
        newMsgTime = chat.getTimeStamp();
        needToPosition = true;
        position = chatData.size();
        isLastRow = true;
        render();
    }

    @Subscribe
    public void onReceiveChatMsgEvent(ReceiveChatMsgEvent event) {
        Chat chat = event.chat;
        needToPosition = false;
        // Both ids must match exactly, so they must use the same Address string form as userId and
        // targetId.
        if (chat.getMyId().equals(userId) && chat.getChatterId().equals(targetId)) {//当前界面的会话
            chatData.add(chat);
            newMsgTime = chat.getTimeStamp();
            render();
        } else {
            if (ChatOperationUtil.checkTroubleFree(chat)) {
                return;
            }
            // Removing the pending hide first restarts the five-second timer for each new message.
            hideHandler.removeCallbacks(runnable);
            final CharSequence tip = ChatOperationUtil.getOtherMsgTip(DialogPersonActivity.this, chat);
            runOnUiThread(() -> {
                otherMsgView.setText(tip);
                otherMsgView.setVisibility(View.VISIBLE);
            });
            otherMsgView.setOnClickListener(v -> ChatOperationUtil.startDialog(DialogPersonActivity.this, chat));
            hideHandler.postDelayed(runnable, 5000);
        }
    }

    private TextView otherMsgView;
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            otherMsgView.setVisibility(View.GONE);
        }
    };

    /**
     * Refreshes the conversation summary and stops the load spinner at once, then notifies the
     * adapter, scrolls and rebuilds the photo list on the UI thread; isLoadingMore is cleared
     * right away.
     */
    public void render() {
        MessageSaveUtil.updateCurrentConversation(userId, targetId, getApplicationContext());
        listView.stopLoadMore();
        // Adapter notification and scrolling run through runOnUiThread because render is also
        // called from EventBus and network callbacks.
        runOnUiThread(() -> {
            dialogAdapter.notifyDataSetChanged();

            // isLastRow wins: after a send or an initial load the view jumps to the newest row.
            if (isLastRow) {
                listView.setSelection(chatData.size() - 1);
            } else if (needToPosition) {
                if ((position + 1) < chatData.size()) {
                    int offSet = 0;
                    if (DateUtil.isInFifteenMinutes(chatData.get(position).getTimeStamp(), chatData.get(position + 1).getTimeStamp())) {
                        offSet = UICommonUtil.dp2px(DialogPersonActivity.this, 90);
                    } else {
                        offSet = UICommonUtil.dp2px(DialogPersonActivity.this, 60);
                    }
                    listView.setSelectionFromTop(position + 1, offSet);
                } else {
                    listView.setSelection(chatData.size() - 1);
                }
            }

            emptyView.setVisibility(View.GONE);

            // Rebuilt from scratch each time, so the photo list always follows the current order
            // and ids of chatData.
            photoChatList.clear();
            for (Chat item : chatData) {
                if (item.getContentType() == 1 || item.getContentType() == 10) {
                    photoChatList.add(item);
                }
            }
            dialogAdapter.setChatPhotos(photoChatList);

        });

        // Cleared outside the UI block, before the posted update has necessarily run.
        isLoadingMore = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 1000) {
            if (data == null) {
                return;
            }
            // The loop overwrites filePath, so only the last selected item is sent. On Android Q
            // and later the copied path is used instead of the original one.
            List<LocalMedia> mSelectList = PictureSelector.obtainMultipleResult(data);
            for (LocalMedia media : mSelectList) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    filePath = media.getAndroidQToPath();
                } else {
                    filePath = media.getPath();
                }
            }
            try {
                final ChatPhoto chatPhoto = new ChatPhoto();
                ChatThumb chatThumb = new ChatThumb();
                // The bitmap becomes a base64 thumbnail with its width and height; the full file
                // is uploaded afterwards by checkFileExist.
                Bitmap bitmap = ImageUtil.readBitmapAutoSize(filePath);
                if (bitmap == null) {
                    toast("获取图片失败");
                    return;
                }
                String embed = ImageUtil.imgToBase64(bitmap);
                chatThumb.setEmbed(embed);
                chatThumb.setWidth(bitmap.getWidth());
                chatThumb.setHeight(bitmap.getHeight());
                chatPhoto.setThumb(chatThumb);
                // The row is saved as content type 10 with the picked file as thumb path, saved
                // again with its photo object, then checked and uploaded.
                runOnUiThread(() -> {
                    Chat chat = saveChat(ReflectUtil.toJsonString(chatPhoto), 10);
                    final File file = new File(filePath);
                    chatThumb.setPath(filePath);
                    chat.setChatPhoto(chatPhoto);
                    try {
                        chatDao.createOrUpdate(chat);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        SeuLogUtil.error(e);
                    }
                    checkFileExist(chat, file);
                });
            } catch (Exception e) {
                toast("手机内存不够，获取图片失败");
                SeuLogUtil.error(e);
            }
        } else if (resultCode == RESULT_OK && requestCode == 999) {
            // Each selected ChatFile goes through sendFiles, which decides between uploading a
            // local file and referencing one already on the server.
            ArrayList<ChatFile> selectFiles = (ArrayList<ChatFile>) data.getSerializableExtra("fileItemSelectList");
            for (ChatFile chatFile : selectFiles) {
                Log.e("RESULT_OK", JSON.toJSONString(chatFile));
                sendFiles(chatFile);
            }
        } else if (requestCode == 3031) {
            // Runs for any result code from 3031.
            dialogAdapter.notifyDataSetChanged();
        } else if (requestCode == 5013 && resultCode == RESULT_OK) {
            // Clears the list only; the rows come back on the following onResume, which appends
            // rows newer than newMsgTime.
            chatData.clear();
            dialogAdapter.notifyDataSetChanged();
        } else if (requestCode == 5019 && resultCode == RESULT_OK) {//地图走这里
            // Position messages use the map image at realUrl and the chat id chosen by the map
            // screen.
            filePath = data.getStringExtra("realUrl");
            try {
                ChatPosition chatPosition = (ChatPosition) data.getExtras().get("chatPosition");
                String id = data.getStringExtra("chatId");
                ChatThumb chatThumb = new ChatThumb();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inSampleSize 2 halves each side, so a 1000×800 image decodes at 500×400.
                options.inSampleSize = 2;
                Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
                if (bitmap == null) {
                    toast("获取地图照片失败");
                    return;
                }
                String embed = ImageUtil.imgToBase64(bitmap);
                chatThumb.setEmbed(embed);
                chatThumb.setWidth(bitmap.getWidth());
                chatThumb.setHeight(bitmap.getHeight());
                chatPosition.setThumb(chatThumb);
                // Saved as content type 13 and sent straight over XMPP without any file upload;
                // the thumbnail travels embedded in the content.
                Chat chat = saveChat(ReflectUtil.toJsonString(chatPosition), id, 13);
                chat.setChatPosition(chatPosition);
                try {
                    chatDao.createOrUpdate(chat);
                } catch (SQLException e) {
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                }
                sendChat(chat, "");
            } catch (Exception e) {
                toast("手机内存不够，获取地图照片失败");
                SeuLogUtil.error(e);
            }
        } else if (requestCode == 5020 && resultCode == RESULT_OK) {
            // The link preview from HtmlUtil becomes the content of a type 14 chat, sent without
            // upload.
            String linkUrl = data.getStringExtra("linkUrl");
            long timeStamp = RandomUtils.nextLong();
            String id = timeStamp + "";
            HtmlUtil htmlUtil = new HtmlUtil(linkUrl);
            Chat chat = saveChat(ReflectUtil.toJsonString(htmlUtil.grabLink()), id, 14);
            try {
                chatDao.createOrUpdate(chat);
            } catch (SQLException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            sendChat(chat, "");
        } else if (requestCode == 5023 && resultCode == RESULT_OK) {
            // The recorded video path is passed to VideoTask, which builds the thumbnail off the
            // UI thread.
            String path = data.getStringExtra("filePath");
            Log.e("path", "path:" + path);
            new VideoTask().execute(path);
        }
    }

    /**
     * Builds a video chat in the background: a MINI_KIND frame is resized by ImageUtil.resizeImage
     * with 200 and base64-encoded as the thumbnail, and the video object is set to format mp4 with
     * the given path. If no frame can be taken it toasts and stops.
     */
    class VideoTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... params) {
            String filePath = (String) params[0];
            File file = new File(filePath);
            ChatVideo chatVideo = new ChatVideo();
            // createVideoThumbnail returns null when no frame can be read, which ends the task
            // before anything is saved.
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
            if (bitmap == null) {
                runOnUiThread(() -> toast("获取视频缩略图失败"));
                return null;
            }
            bitmap = ImageUtil.resizeImage(bitmap, 200);
            String embed = ImageUtil.imgToBase64(bitmap);
            ChatThumb chatThumb = new ChatThumb();
            chatThumb.setEmbed(embed);
            chatThumb.setWidth(bitmap.getWidth());
            chatThumb.setHeight(bitmap.getHeight());
            chatVideo.setThumb(chatThumb);
            ChatVideoObj video = new ChatVideoObj();
            video.setFormat("mp4");
            video.setPath(filePath);
            chatVideo.setVideo(video);

            // The chat is saved and the upload check is started on the UI thread, because
            // saveChat updates the visible list.
            runOnUiThread(() -> {
                final Chat chat = saveChat(ReflectUtil.toJsonString(chatVideo), 15);
                try {
                    chatDao.createOrUpdate(chat);
                } catch (SQLException e) {
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                }
                checkFileExist(chat, file);
            });
            return null;
        }
    }

    /**
     * localNet 0 means the file is on the device: it becomes a type 12 document named after the
     * file, is saved, and goes through checkFileExist. Any other value references a file already
     * on the server: the chat is created with uploadState 1 and, after the size check, sent with
     * the resource id, with no upload.
     */
    private void sendFiles(ChatFile item) {
        if (item.getLocalNet() == 0) {
            String path = item.getPath();
            final File file = new File(path);
            item.setPath(path);
            ChatDocument document = new ChatDocument();
            document.setFile(item);
            document.setName(file.getName());
            final Chat chat = saveChat(ReflectUtil.toJsonString(document), 12);
            try {
                chatDao.createOrUpdate(chat);
            } catch (SQLException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            checkFileExist(chat, file);
        } else {
            ChatDocument document = new ChatDocument();
            // The resource id is wrapped as "ref:<chatId>:<resId>" unless it is empty or already
            // starts with "ref"; example: chatId 42 and resId abc give "ref:42:abc".
            if (item.getResId().length() > 0 && !item.getResId().startsWith("ref")) {
                item.setResId("ref:" + item.getChatId() + ":" + item.getResId());
            }
            document.setFile(item);
            document.setName(item.getName());
            final Chat chat = saveChat(ReflectUtil.toJsonString(document), 12);
            // uploadState 1 lets the list treat the file as already uploaded.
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

    /**
     * Two stages: the size and space check, then SeuMobileUtil.checkFileExist decides between a
     * full upload and a second upload with a resource id it already knows. checkFail does nothing,
     * so a rejected file leaves the row listed in status 1.
     */
    private void checkFileExist(final Chat chat, final File file) {
        SeuMobileUtil.checkLimitAndSpace(file.length(), new SeuMobileUtil.CheckLimitSpaceListener() {
            @Override
            public void checkFail() {

            }

            @Override
            public void checkDone() {
                // doSecondUpload stores the known resId on the chat before secondUploadToServer
                // runs, so the chat carries it whatever that request returns.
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

    //通过rest接口上传文件
    final void uploadToServer(final Chat chat, final File file) {
        // Sends a multipart form to MSG_FILE_UPLOAD_URL. Photos (10) and videos (15) add their
        // base64 thumbnail and size, audio (11) and documents (12) only the file, and other types
        // no file part. A FileNotFoundException is only logged, and the request is still sent. On
        // success, ProgressEvent state 1 hands the chat to acceptProgressEvent for the XMPP send.
        final int type = chat.getContentType();
        RequestParams params = new RequestParams();
        try {
            if (type == 10) {
                params.put("upload", file, "application/octet-stream");
                ChatThumb thumb = chat.getChatPhoto().getThumb();
                params.put("thumb", thumb.getEmbed());
                params.put("thumbFormat", "jpg");
                params.put("thumbWidth", thumb.getWidth());
                params.put("thumbHeight", thumb.getHeight());
            } else if (type == 11) {
                params.put("upload", file, "application/octet-stream");
            } else if (type == 12) {
                params.put("upload", file, "application/octet-stream");
            } else if (type == 15) {
                params.put("upload", file, "application/octet-stream");
                ChatThumb thumb = chat.getChatVideo().getThumb();
                params.put("thumb", thumb.getEmbed());
                params.put("thumbFormat", "jpg");
                params.put("thumbWidth", thumb.getWidth());
                params.put("thumbHeight", thumb.getHeight());
            }
            // The format is the text after the last dot: "clip.final.mp4" gives "mp4", and a name
            // without a dot gives "".
            int index = file.getName().lastIndexOf(".");
            if (index != -1) {
                params.put("format", file.getName().substring(index + 1));
            } else {
                params.put("format", "");
            }
            params.put("fileName", file.getName());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        // Sender and receiver are added outside the try, so they are present even when the file
        // part failed.
        params.put("toUserId", targetId);
        params.put("fromUserId", userId);

        SeuHttpClient.getClient().post(Urls.MSG_FILE_UPLOAD_URL, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The progress entry is dropped on every success response, so acceptProgressEvent
                // falls back to 100 for this id.
                SettingManager.FILE_PROCESS.remove(chat.getId());

                if (response != null) {
                    try {
                        if (response.getString("result").equals("1")) {
                            JSONObject data = response.getJSONObject("data");
                            String resId = data.getString("resId");
                            String thumbId = data.getString("thumbId");
                            // The server's resId and thumbId are stored on the chat's content
                            // objects for sendChat to use.
                            ChatOperationUtil.setResId(chat, resId);
                            ChatOperationUtil.setThumbResId(chat, thumbId);

                            if (chat.getContentType() == 10) {
                                ChatPhoto chatPhoto = chat.getChatPhoto();
                                ChatThumb chatThumb = chatPhoto.getThumb();
                                // Once the server holds the thumbnail, the embedded base64 copy is
                                // emptied so the content no longer carries that data.
                                chatThumb.setEmbed("");
                                chatPhoto.setThumb(chatThumb);
                                chat.setChatPhoto(chatPhoto);
                            } else if (chat.getContentType() == 15) {
                                ChatVideo chatVideo = chat.getChatVideo();
                                ChatThumb chatThumb = chatVideo.getThumb();
                                chatThumb.setEmbed("");
                                chatVideo.setThumb(chatThumb);
                                chat.setChatVideo(chatVideo);
                            }

                            // The XMPP send happens only through acceptProgressEvent, so it runs
                            // only while this screen is registered with EventBus.
                            EventBus.getDefault().post(new ProgressEvent(chat, 1));
                        } else {
                            // The chat is the same instance saveChat appended to chatData, so
                            // setting status 3 and notifying the adapter updates the visible row.
                            chat.setDeliverStatus(3);
                            try {
                                chatDao.createOrUpdate(chat);
                            } catch (SQLException e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            }
                            dialogAdapter.notifyDataSetChanged();
                            SeuLogUtil.error(TAG, response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }

                }
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);
                if (type == 12) {
                    // Only documents report progress; 512 of 2048 bytes gives 25. The percentage
                    // is stored under the chat id and the event makes acceptProgressEvent update
                    // the bar tagged with that id.
                    int process = (int) (bytesWritten * 100 / totalSize);
                    SettingManager.FILE_PROCESS.put(chat.getId(), process);
                    EventBus.getDefault().post(new ProgressEvent(chat.getId(), 0));
                }
            }

            @Override
            public void onFailure(int statucCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                SeuLogUtil.error(SeuUtil.SUDY_TAG, "文件上传 fail:" + statucCode + ";" + errorResponse);
                // Status 3 is set on the shared list instance and persisted, so the failure
                // survives a reload.
                chat.setDeliverStatus(3);
                dialogAdapter.notifyDataSetChanged();
                try {
                    chatDao.createOrUpdate(chat);
                } catch (SQLException e) {
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                }
                super.onFailure(statucCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }

        });
    }

    /**
     * Asks MSG_FILE_SECOND_UPLOAD_URL to match the file by signature instead of sending its bytes.
     * The signature holds the full, head and tail MD5 from FileMetaUtil plus format and name, and
     * the thumb is "{}". Success and failure are handled like uploadToServer: resId and thumbId
     * stored, embedded thumbnail emptied, then ProgressEvent state 1.
     */
    private void secondUploadToServer(final Chat chat, final File file) {
        final int type = chat.getContentType();
        RequestParams params = new RequestParams();
        // FileMetaUtil.getFileMeta is called once for each of the three values.
        String fullMD5 = FileMetaUtil.getFileMeta(file).getMd5();
        String headMD5 = FileMetaUtil.getFileMeta(file).getHeader();
        String tailMD5 = FileMetaUtil.getFileMeta(file).getTail();
        JSONObject fileSign = new JSONObject();
        try {
            fileSign.put("fullMD5", fullMD5);
            fileSign.put("headMD5", headMD5);
            fileSign.put("tailMD5", tailMD5);

            int lastPoint = file.getName().lastIndexOf(".");
            if (lastPoint != -1) {
                // Here the format keeps the dot (".mp4" for "clip.mp4"), unlike uploadToServer,
                // which sends "mp4".
                fileSign.put("format", file.getName().substring(lastPoint));
            } else {
                fileSign.put("format", "");
            }
            fileSign.put("name", file.getName());
        } catch (JSONException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        params.put("fileSign", fileSign.toString());
        // No sender or receiver is sent in this request.
        params.put("thumb", "{}");

        SeuHttpClient.getClient().post(Urls.MSG_FILE_SECOND_UPLOAD_URL, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                SettingManager.FILE_PROCESS.remove(chat.getId());
                if (response != null) {
                    try {
                        if (response.getString("result").equals("1")) {
                            JSONObject data = response.getJSONObject("data");
                            String resId = data.getString("resId");
                            String thumbId = data.getString("thumbId");
                            ChatOperationUtil.setResId(chat, resId);
                            ChatOperationUtil.setThumbResId(chat, thumbId);

                            if (chat.getContentType() == 10) {
                                ChatPhoto chatPhoto = chat.getChatPhoto();
                                ChatThumb chatThumb = chatPhoto.getThumb();
                                chatThumb.setEmbed("");
                                chatPhoto.setThumb(chatThumb);
                                chat.setChatPhoto(chatPhoto);
                            } else if (chat.getContentType() == 15) {
                                ChatVideo chatVideo = chat.getChatVideo();
                                ChatThumb chatThumb = chatVideo.getThumb();
                                chatThumb.setEmbed("");
                                chatVideo.setThumb(chatThumb);
                                chat.setChatVideo(chatVideo);
                            }
                            EventBus.getDefault().post(new ProgressEvent(chat, 1));
                        } else {
                            chat.setDeliverStatus(3);
                            try {
                                chatDao.createOrUpdate(chat);
                            } catch (SQLException e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            }
                            dialogAdapter.notifyDataSetChanged();
                            SeuLogUtil.error(TAG, response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }

                }
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);
                if (type == 12) {
                    int process = (int) (bytesWritten * 100 / totalSize);
                    SettingManager.FILE_PROCESS.put(chat.getId(), process);
                    EventBus.getDefault().post(new ProgressEvent(chat.getId(), 0));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                chat.setDeliverStatus(3);
                dialogAdapter.notifyDataSetChanged();
                try {
                    chatDao.createOrUpdate(chat);
                } catch (SQLException e) {
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                }
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    private ImageView leftImage;
    private TextView centerView;
    private ImageView rightImage;
    private FrameLayout rootCon;

    /**
     * Creates the DBHelper on first use and reuses it afterwards.
     */
    private DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(this);
        }
        return dbHelper;
    }

    /**
     * doInBackground returns an empty list; the page query runs in onPostExecute, on the main
     * thread. It loads up to PageSize rows of this conversation older than lastMsgTime, newest
     * first, then either displays them as the final page or displays them and asks the server for
     * more.
     */
    class MyReadChatTask extends AsyncTask<Object, Integer, List<Chat>> {
        @Override
        protected List<Chat> doInBackground(Object... arg0) {
            return new ArrayList<>();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<Chat> result) {
            // A query failure leaves this list empty, which handlerChats treats as the end of
            // history.
            List<Chat> chats = new ArrayList<>();
            try {
                chatDao = getHelper().getChatDao();
                QueryBuilder<Chat, String> builder = chatDao.queryBuilder();
                builder.limit((long) SettingManager.PageSize);
                builder.orderBy("timeStamp", false);
                builder.where().lt("timeStamp", lastMsgTime).and().eq("myId", userId).and().eq("chatterId", targetId);
                chats = builder.query();
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            // 直接使用本地数据
            if (useNetMethod || !NetWorkHelper.isNetworkAvailable(getApplicationContext()) || (chats.size() >= SettingManager.PageSize && !messageId.equals(""))) {
                // The previous pass put `length` rows at the front; since lastMsgTime was not
                // advanced, this query returns them again with the fetched ones, so they are
                // removed first. Example: 12 shown, then 20 read back, leaving 20 in front.
                if (useNetMethod) {
                    for (int i = 0; i < length; i++) {
                        if (chatData.size() > 0) {
                            chatData.remove(0);
                        }
                    }
                }
                emptyView.setVisibility(View.GONE);

                handlerChats(chats);
                // Head lookups cover the chatter path of every row now in the list, not only the
                // new page.
                String[] ids = new String[chatData.size()];
                for (int i = 0; i < chatData.size(); i++) {
                    ids[i] = new Address(chatData.get(i).getChatterId()).getPath();
                }
                map.putAll(ShowHeadUtil.getInstance(getApplicationContext()).queryShowHeadResult(ids));
                // The last element of the descending page is its oldest row, so it becomes the
                // next backward anchor; newMsgTime follows the newest row in the list.
                if (chats != null && chats.size() > 0) {
                    if (chatData != null && chatData.size() > 0) {
                        lastMsgTime = chats.get(chats.size() - 1).getTimeStamp();
                        messageId = chats.get(chats.size() - 1).getId();
                        newMsgTime = chatData.get(chatData.size() - 1).getTimeStamp();
                    }
                }

            } else {// 本地数据不足，从网络读数据
                // Remembered so the next local pass can remove these rows before inserting the
                // re-read page.
                length = chats.size();
                if (chats.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                }
                handlerChats(chats);
                // The anchor is the oldest row already shown, so the server returns the messages
                // before it.
                getMsgDataFromNet(messageId);
            }
            super.onPostExecute(chats);
        }
    }

    /**
     * Stores a fetched page off the main thread and returns the anchor. When the anchor still
     * equals messageId the page was a history fetch and MyReadChatTask re-reads it; otherwise, as
     * for a poll fetch, BackReadChatTask reloads the whole visible window.
     */
    class MyInsertChatDBTask extends AsyncTask<Object, Integer, String> {
        @Override
        protected String doInBackground(Object... arg0) {
            List<Chat> items = (List<Chat>) arg0[0];
            String mi = (String) arg0[1];

            try {
                chatDao = getHelper().getChatDao();
                insertChatDB(items, mi);
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            return mi;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        // 存入数据库中后进行读取
        @Override
        protected void onPostExecute(String result) {
            // messageId may have moved since the request was sent, in which case the result is
            // handled as a poll fetch.
            if (result.equals(messageId)) {
                new MyReadChatTask().execute();
            } else {//新发的消息
                new BackReadChatTask().execute();
            }
            super.onPostExecute(result);
        }
    }

    // 以防止在onPause时，更新了数据，不便有消息时更新界面
    class MyReadNewChatTask extends AsyncTask<Object, Integer, List<Chat>> {
        /**
         * Appends rows newer than newMsgTime in ascending order, used after returning from a
         * pause; needToPosition false leaves scrolling to isLastRow, and render runs only when
         * something was added.
         */
        @Override
        protected List<Chat> doInBackground(Object... arg0) {
            List<Chat> chats = new ArrayList<>();
            try {
                chatDao = getHelper().getChatDao();
                QueryBuilder<Chat, String> builder = chatDao.queryBuilder();
                builder.orderBy("timeStamp", true);
                builder.where().gt("timeStamp", newMsgTime).and().eq("myId", userId).and().eq("chatterId", targetId);
                chats = builder.query();
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            return chats;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<Chat> result) {
            for (Chat chat : result) {
                chatData.add(chat);
            }
            if (chatData != null && chatData.size() > 0) {
                newMsgTime = chatData.get(chatData.size() - 1).getTimeStamp();
            }
            needToPosition = false;

            // Without new rows nothing is redrawn, keeping the current scroll position.
            if (result.size() != 0) {
                render();
            }
            super.onPostExecute(result);
        }

    }

    // 回执或新发消息的读取
    class BackReadChatTask extends AsyncTask<Object, Integer, List<Chat>> {
        /**
         * Reloads as many rows as the list currently holds, the newest before now, replacing
         * chatData, so rows stored by a poll fetch show in the right place. The adapter is
         * notified directly rather than through render, so the view does not jump.
         */
        @Override
        protected List<Chat> doInBackground(Object... arg0) {
            List<Chat> chats = new ArrayList<>();
            try {
                chatDao = getHelper().getChatDao();
                QueryBuilder<Chat, String> builder = chatDao.queryBuilder();
                // The window size is read from chatData on the background thread.
                builder.limit((long) chatData.size());
                builder.orderBy("timeStamp", false);
                builder.where().lt("timeStamp", System.currentTimeMillis()).and().eq("myId", userId).and().eq("chatterId", targetId);
                chats = builder.query();
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            return chats;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<Chat> result) {
            // The list is cleared before the empty check, so an empty result leaves an empty
            // screen with pull-to-load turned off.
            chatData.clear();
            if (result.size() == 0) {
                listView.setSelection(0);
                dialogAdapter.notifyDataSetChanged();
                listView.setPullLoadMoreEnable(false);
                listView.stopLoadMore();
                return;
            }
            for (Chat chat : result) {
                chatData.add(0, chat);
            }

            dialogAdapter.notifyDataSetChanged();
            if (result != null && result.size() > 0) {
                if (chatData != null && chatData.size() > 0) {
                    // Cursors advance as in MyReadChatTask: the oldest loaded row for paging back,
                    // the newest for after a pause.
                    lastMsgTime = result.get(result.size() - 1).getTimeStamp();
                    messageId = result.get(result.size() - 1).getId();
                    newMsgTime = chatData.get(chatData.size() - 1).getTimeStamp();
                }
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Stops the recorder, then on a background thread measures the length and finds the file named
     * after startTime, the name startRecording used. Under one second the file is deleted with a
     * hint. Otherwise, on the UI thread, send true builds a type 11 chat, renames the file to the
     * chat id, saves and uploads it, and send false deletes it.
     */
    private void stopRecording(final boolean send) {
        // Guards against a second stop, for example after the error path in setUp already set
        // isStopped.
        if (isStopped) {
            return;
        }
        isStopped = true;
        mRecorder.stopRecording();
        // isRecording is cleared only inside this background job, so a new press is refused until
        // it runs.
        AsyncUtil.execute(() -> {
            endTime = System.currentTimeMillis();
            voiceLength = endTime - startTime;
            isRecording = false;
            File dir = new File(SettingManager.DIALOG_VOICE_PATH + "/");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // Rebuilt from startTime; it matches fullPath only while startTime is unchanged.
            File file = new File(dir, startTime + ".mp3");
            // Example: start 10,000 and end 10,800 give 800 ms, so the file is deleted and nothing
            // is sent.
            if (voiceLength < 1000) {
                runOnUiThread(() -> {
                    toast("录音时间太短！");
                });
                if (file.exists()) {
                    file.delete();
                }
            } else {
                runOnUiThread(() -> {
                    if (file.exists()) {
                        if (send) {
                            ChatSound chatSound = new ChatSound();
                            ChatAudio chatAudio = new ChatAudio();
                            chatAudio.setTimeLength((int) voiceLength);
                            chatSound.setAudio(chatAudio);
                            // The chat must exist before the rename, because its id names the
                            // file; sendChat renames it again to the server id after delivery.
                            final Chat chat = saveChat(ReflectUtil.toJsonString(chatSound), 11);
                            // The File returned by renameFile is what the chat stores and uploads
                            // from here on.
                            File zipFile = ZipUtil.renameFile(file, chat.getId() + ".mp3");
                            chatAudio.setPath(zipFile.getAbsolutePath());

                            try {
                                chat.setChatSound(chatSound);
                                chatDao.createOrUpdate(chat);
                            } catch (SQLException e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            }

                            // Size and space are checked on the renamed file before the upload.
                            SeuMobileUtil.checkLimitAndSpace(zipFile.length(), new SeuMobileUtil.CheckLimitSpaceListener() {
                                @Override
                                public void checkFail() {
                                }

                                @Override
                                public void checkDone() {
                                    uploadToServer(chat, zipFile);
                                }
                            });
                        } else {
                            file.delete();
                        }
                    }
                });
            }
        });
    }

    private boolean isError;

    /**
     * Names the file after the start time so stopRecording can find it again, and clears isStopped
     * so the next stop is honoured. An IOException is shown as a toast.
     */
    private void startRecording() {
        isStopped = false;
        if (mRecorder == null) {
            mRecorder = new Mp3Recorder();
        }
        // When the recorder is already running nothing restarts, and startTime keeps its earlier
        // value.
        if (!mRecorder.isRecording()) {
            try {
                startTime = System.currentTimeMillis();
                audioFileName = startTime + ".mp3";
                fullPath = SettingManager.DIALOG_VOICE_PATH + "/" + audioFileName;
                mRecorder.startRecording(SettingManager.DIALOG_VOICE_PATH + "/", startTime + ".mp3");
            } catch (IOException e) {
                e.printStackTrace();
                toast(e.getLocalizedMessage());
            }
        }
    }

    /**
     * The volume is truncated to an int and bucketed in pairs into seven images: 0–1 first, 2–3
     * second, up to 10–11 sixth, and anything else, including 12 and above, last. Example: 5.7
     * becomes 5, giving the third image. Each change is posted to the main thread.
     */
    private void updateDisplay(double signalEMA) {
        switch ((int) signalEMA) {
            case 0:
            case 1:
                AsyncUtil.runOnMainThread(() -> {
                    voiceImage.setImageResource(R.drawable.recordingbkg0012x);
                });
                break;
            case 2:
            case 3:
                AsyncUtil.runOnMainThread(() -> {
                    voiceImage.setImageResource(R.drawable.recordingbkg0022x);
                });
                break;

            case 4:
            case 5:
                AsyncUtil.runOnMainThread(() -> {
                    voiceImage.setImageResource(R.drawable.recordingbkg0032x);
                });
                break;
            case 6:
            case 7:
                AsyncUtil.runOnMainThread(() -> {
                    voiceImage.setImageResource(R.drawable.recordingbkg0042x);
                });
                break;
            case 8:
            case 9:
                AsyncUtil.runOnMainThread(() -> {
                    voiceImage.setImageResource(R.drawable.recordingbkg0052x);
                });
                break;
            case 10:
            case 11:
                AsyncUtil.runOnMainThread(() -> {
                    voiceImage.setImageResource(R.drawable.recordingbkg0062x);
                });
                break;

            // Negative values also fall here, since only 0 to 11 have cases.
            default:
                AsyncUtil.runOnMainThread(() -> {
                    voiceImage.setImageResource(R.drawable.recordingbkg0072x);
                });

                break;
        }
    }

    private boolean isStopped;

    // 判断是否被拉黑，以显示底部输入框
    private void checkUserBlack() {
        // A local friend row with groupId -10 toasts the blocked tip at once. Otherwise the server
        // is asked at most once per day per user and target pair. Every outcome then shows the
        // input unless the TargetType or SendMsg rule hides it, so being blocked only adds the
        // toast.
        int check = 0;
        try {
            Dao<Friend, Long> frien = getHelper().getFriendDao();
            QueryBuilder<Friend, Long> builder = frien.queryBuilder();
            Friend item = builder.where().eq("userId", new Address(targetId).getPath()).queryForFirst();
            // Matches by userId alone, without the owner filter that onCreate uses for remarks.
            if (item != null && item.getGroupId() == -10) {
                check = 1;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        if (check == 0) {
            PreferenceUtil preferenceUtil = PreferenceUtil.getInstance(getApplicationContext());
            // Key combines owner and target, for example "check_user_in_black" + userId + "_" +
            // targetId, so each pair is cached on its own.
            long time = preferenceUtil.queryCacheSysLong("check_user_in_black" + userId + "_" + targetId);
            long currentTime = System.currentTimeMillis();
            // A check within the last day skips the request and applies only the visibility rule.
            if (DateUtil.isInOneDay(time, currentTime)) {
                if (Urls.TargetType != 241 && Urls.TargetType != 901 && Urls.SendMsg != 0) {
                    emotionView.setVisibility(View.VISIBLE);
                } else {
                    emotionView.setVisibility(View.GONE);
                }
            } else {
                RequestParams params = new RequestParams();
                params.put("userId", new Address(targetId).getPath());
                params.setNeedLogin(true);
                // setNeedLogin(true) marks the request as one that needs the login session.
                SeuHttpClient.getClient().post(Urls.CheckBlack_URL, params, new SudyJsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // The time is saved before the body is parsed, so even an unreadable reply
                        // suppresses checks for a day.
                        PreferenceUtil.getInstance(getApplicationContext()).saveCacheSys("check_user_in_black" + userId + "_" + targetId, System.currentTimeMillis());
                        if (response != null) {
                            try {
                                if (response.getString("result").equals("1")) {
                                    JSONObject data = response.getJSONObject("data");
                                    String isBlack = data.getString("isBlack");
                                    // isBlack "1" adds the blocked tip; both branches then apply
                                    // the same visibility rule.
                                    if (isBlack != null && isBlack.equals("1")) {//被对方拉黑了
                                        toast(getResources().getString(R.string.tip_friend_is_black));
                                        if (Urls.TargetType != 241 && Urls.TargetType != 901 && Urls.SendMsg != 0) {
                                            emotionView.setVisibility(View.VISIBLE);
                                        } else {
                                            emotionView.setVisibility(View.GONE);
                                        }
                                    } else {//未被对方拉黑
                                        if (Urls.TargetType != 241 && Urls.TargetType != 901 && Urls.SendMsg != 0) {
                                            emotionView.setVisibility(View.VISIBLE);
                                        } else {
                                            emotionView.setVisibility(View.GONE);
                                        }
                                    }
                                } else {
                                    if (Urls.TargetType != 241 && Urls.TargetType != 901 && Urls.SendMsg != 0) {
                                        emotionView.setVisibility(View.VISIBLE);
                                    } else {
                                        emotionView.setVisibility(View.GONE);
                                    }
                                }
                            } catch (JSONException e) {
                                if (Urls.TargetType != 241 && Urls.TargetType != 901 && Urls.SendMsg != 0) {
                                    emotionView.setVisibility(View.VISIBLE);
                                } else {
                                    emotionView.setVisibility(View.GONE);
                                }
                                SeuLogUtil.error(e);
                            }
                        } else {
                            if (Urls.TargetType != 241 && Urls.TargetType != 901 && Urls.SendMsg != 0) {
                                emotionView.setVisibility(View.VISIBLE);
                            } else {
                                emotionView.setVisibility(View.GONE);
                            }
                        }
                        super.onSuccess(statusCode, headers, response);
                    }

                    @Override
                    public void onFailure(int statucCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statucCode, headers, throwable, errorResponse);

                        if (Urls.TargetType != 241 && Urls.TargetType != 901 && Urls.SendMsg != 0) {
                            emotionView.setVisibility(View.VISIBLE);
                        } else {
                            emotionView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }
                });
            }
        } else {
            // Reached when the local row already says blocked; no request is made.
            toast(getResources().getString(R.string.tip_friend_is_black));
            if (Urls.TargetType != 241 && Urls.TargetType != 901 && Urls.SendMsg != 0) {
                emotionView.setVisibility(View.VISIBLE);
            } else {
                emotionView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        boolean isLogin = SeuMobileUtil.getCurrentUser() != null;
        outState.putBoolean("isLogin", isLogin);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs the block check again after a restore, which may show the input again.
        super.onRestoreInstanceState(savedInstanceState);
        checkUserBlack();
    }

    @Override
    protected void onStop() {
        // Nulling handler makes the next poll tick return without re-posting. onResume creates a
        // new Handler but does not post pollRunnable on it.
        super.onStop();
        pollRunnable = null;
        handler = null;
    }

    /**
     * Static, so it is shared by every instance of this screen; set in setDown and cleared by
     * stopRecording or the error path in setUp.
     */
    public static boolean isRecording = false;
    @Subscribe
    public void acceptAdapterEvent(MsgAdapterEvent event) {
        if (event.type == 0) {
            newMsgTime = event.timeStamp;
        } else if (event.type == 1) {
            final String fileName = event.filePath;
            final Chat item = event.chat;
            if (fileName != null && fileName.length() > 0) {
                final File file = new File(fileName);
                // Audio skips the second-upload check, as in sendMsg.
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
            } else {
                sendChat(item, "");
            }
        }
    }

    /**
     * Receives download progress from FileDownMngr while the screen is resumed; list progress bars
     * are found by a tag equal to the file path. Completion hides the bar, progress shows and sets
     * it, and failure does nothing.
     */
    FileDownMngr.ProgressChange progressChange = new FileDownMngr.ProgressChange() {
        @Override
        public void onSuccess(String path) {
            // findViewWithTag finds only rows currently laid out, so rows off screen are not
            // updated.
            ProgressBar progressBar = listView.findViewWithTag(path);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onFailure(String path) {

        }

        @Override
        public void onProgressChange(String path, int progress) {
            ProgressBar progressBar = listView.findViewWithTag(path);
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
            }
        }
    };

    @Subscribe
    public void acceptProgressEvent(ProgressEvent event) {
        if (event.state == 0) {
            String id = event.id;
            // Falls back to 100 when no entry exists, which is the case once an upload response
            // has removed it.
            int process = 100;
            if (SettingManager.FILE_PROCESS.containsKey(id)) {
                process = SettingManager.FILE_PROCESS.get(id);
            }
            ProgressBar progressBar = listView.findViewWithTag(id);
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(process);
            }
        } else if (event.state == 1) {
            // Types without a case leave resId null, which sendChat treats as no attachment.
            Chat chat = event.chat;
            String resId = null;
            if (chat.getContentType() == 12) {
                resId = chat.getChatDocument().getFile().getResId();
            } else if (chat.getContentType() == 10) {
                resId = chat.getChatPhoto().getPic().getResId();
            } else if (chat.getContentType() == 11) {
                resId = chat.getChatSound().getAudio().getResId();
            } else if (chat.getContentType() == 15) {
                resId = chat.getChatVideo().getVideo().getResId();
            }
            sendChat(chat, resId);
        } else if (event.state == 2) {
            String id = event.id;
            ProgressBar progressBar = listView.findViewWithTag(id);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * For boxes other than "b:0", reads the box's app name and read-all setting, cached per box;
     * the server is asked only when either cached value is missing. The read-all text shows
     * exactly when the setting is "1".
     */
    private void httpQueryBox() {
        // Person chats and "b:0" have no box settings, so nothing is queried.
        if (targetId.startsWith("u:") || targetId.equals("b:0")) {
            return;
        }
        final String chatterId = new Address(targetId).getPath();
        // Both cached values must be present to skip the request; a reply without
        // im_box_showReadALLBtn stores nothing for it, so the request repeats next time.
        String appPackageName = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString("APP_PACKAGE_NAME_" + chatterId);
        String showReadAll = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString("APP_SHOW_READALL_" + chatterId);
        if (appPackageName == null || appPackageName.length() <= 0 || showReadAll == null || showReadAll.length() <= 0) {
            RequestParams params = new RequestParams();
            params.put("boxId", chatterId);
            params.setNeedLogin(true);
            SeuHttpClient.getClient().post(Urls.GET_MESSAGE_BOX_URL, params, new SudyJsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (response != null) {
                        try {
                            if (response.getString("result").equals("1")) {
                                JSONObject data = response.getJSONObject("data");
                                JSONObject attributes = data.getJSONObject("attributes");
                                if (attributes.has("im_box_appName")) {
                                    String appName = attributes.getString("im_box_appName");
                                    PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("APP_PACKAGE_NAME_" + chatterId, appName);
                                    // Box ids are kept as a comma-wrapped list: "" becomes ",",
                                    // adding 7 gives ",7," and adding 9 gives ",7,9,".
                                    String oldIds = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString("APP_PACKAGE_NAME_ID");
                                    if (oldIds.length() == 0) {
                                        oldIds = ",";
                                    }
                                    String newIds = "";
                                    // Searching for ",7," rather than "7" avoids matching 17 or 70
                                    // and keeps each id only once.
                                    if (oldIds.indexOf("," + chatterId + ",") == -1) {
                                        newIds = oldIds + chatterId + ",";
                                    } else {
                                        newIds = oldIds;
                                    }
                                    PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("APP_PACKAGE_NAME_ID", newIds);
                                }
                                // Sets both the flag checked by rightListener and the text's
                                // visibility, then caches the value for later visits.
                                if (attributes.has("im_box_showReadALLBtn")) {
                                    String showReadAllBtn = attributes.getString("im_box_showReadALLBtn");
                                    if (showReadAllBtn.equals("1")) {
                                        isVisible = true;
                                        rightText.setVisibility(View.VISIBLE);
                                    } else {
                                        isVisible = false;
                                        rightText.setVisibility(View.GONE);
                                    }
                                    PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("APP_SHOW_READALL_" + chatterId, showReadAllBtn);
                                }
                            } else {
                                Log.e("onSuccess", "JSON_FAILREASON:" + response.getString("reason"));
                            }
                        } catch (JSONException e) {
                            SeuLogUtil.error(e);
                        }
                    }
                    super.onSuccess(statusCode, headers, response);
                }

                @Override
                public void onFailure(int statucCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statucCode, headers, throwable, errorResponse);
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }
            });
        } else {
            // Cached path: the same decision as in the response, without a request.
            if (showReadAll.equals("1")) {
                isVisible = true;
                rightText.setVisibility(View.VISIBLE);
            } else {
                isVisible = false;
                rightText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tells the server the session is read; on result "1" every local row of this conversation not
     * yet dealt is marked and saved, the summary is refreshed, and the in-memory rows are marked
     * so the list redraws without a reload.
     */
    private void httpReadMessage() {
        RequestParams params = new RequestParams();
        params.put("ownerId", userId);
        params.put("targetId", targetId);
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.SET_SESSION_READ_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Any other result, or no body, changes nothing locally.
                    if (response != null && response.getString("result").equals("1")) {
                        List<Chat> items = new ArrayList<>();
                        try {
                            chatDao = getHelper().getChatDao();
                            QueryBuilder<Chat, String> builder = chatDao.queryBuilder();
                            builder.where().eq("myId", userId).and().eq("chatterId", targetId);
                            items = builder.query();
                            // Only rows not yet dealt are written, saving an update per row
                            // already marked.
                            for (Chat chat : items) {
                                if (!chat.isDeal()) {
                                    chat.setDeal(true);
                                    chatDao.update(chat);
                                }
                            }
                            MessageSaveUtil.updateCurrentConversation(userId, targetId, getApplicationContext());
                            // The list holds separate objects from the rows just queried, so they
                            // are marked as well.
                            for (Chat chat : chatData) {
                                chat.setDeal(true);
                            }
                            dialogAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                            SeuLogUtil.error(e);
                        }
                    }
                } catch (JSONException e) {
                    SeuLogUtil.error(e);
                }
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statucCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statucCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        photoChatList.clear();
    }

}
