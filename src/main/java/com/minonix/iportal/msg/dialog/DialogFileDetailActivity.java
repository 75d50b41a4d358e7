/*
 * Shows one chat file, taken either from a message document (the "doc" extra) or a group file (the
 * "file" extra), and lets the user download it, open it or forward it to another conversation.
 * initView picks the source, builds the FileState key msgResId and a local path, then calls
 * checkFileExist to set the hasDownload and downLoading flags and initDownloadState to set the
 * button text and action from them. Downloads run through the FileDownMngr singleton under the key
 * chatId. Progress and success come back through progressChange, which is registered only between
 * onResume and onPause. Pictures are shown inline with Glide and start downloading as soon as the
 * screen opens.
 */
package com.minonix.iportal.msg.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.FileState;
import com.minonix.iportal.db.msg.GroupFile;
import com.minonix.iportal.db.msg.content.ChatDocument;
import com.minonix.iportal.db.msg.content.obj.ChatFile;
import com.minonix.iportal.service.download.FileDownMngr;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * 会话文件界面
 *
 */
public class DialogFileDetailActivity extends SudyActivity {
    /**
     * Size reported by the ChatFile; it is turned into a size string for the network check before
     * a manual download.
     */
    private long length;
    private String chatId;// 会话标识
    /**
     * Every branch tests doc first and uses file only when doc is null, so one of the two extras
     * is expected to be present.
     */
    private ChatDocument doc;
    private GroupFile file;
    private String format;
    private String downloadUrl;
    /**
     * Starts as the format folder plus a stripped file name; checkFileExist may swap it for the
     * sender's original path, and downloadFile may swap it for the name FileState.reNameFile
     * returns.
     */
    private String localPath;
    /**
     * Key under which FileState records download state and the saved file name for this file.
     */
    private String msgResId;
    private String docName;
    private String filePath;

    private Chat chat;

    private TextView transmitView, nameView;
    TextView downloadOpenView;
    private ImageView headView;
    private ImageView picView;
    private LinearLayout otherLayout;
    private ProgressBar progressBar;
    private TextView progressText;
    /**
     * hasDownload means a complete local copy is usable; downLoading means a partial copy exists
     * or progress events are arriving, and it makes a click on the button cancel instead of
     * download.
     */
    private boolean hasDownload = false;
    private boolean downLoading = false;
    private RequestOptions photoOptions;

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_msg_file_normal);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleName("文件预览");
        setTitleBack(true, R.drawable.nav_back_white);
        setTitleNameColor(ContextCompat.getColor(this,R.color.white));
        setToolBarColor(R.color.primaryColor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //统计事件
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("className", "DialogFileDetailActivity");
        map.put("eventId", "fileDetailA");
        map.put("value", "会话文件详情");
        MobclickAgent.onEventObject(activity, "fileDetailA", map);
        Intent intent = getIntent();
        chatId = intent.getStringExtra("chatId");
        doc = (ChatDocument) intent.getExtras().get(
                "doc");
        file = (GroupFile) intent.getExtras().get(
                "file");
        picView = (ImageView) this.findViewById(R.id.msg_file_pic);
        otherLayout = (LinearLayout) this.findViewById(R.id.msg_file_other);
        headView = (ImageView) this.findViewById(R.id.msg_file_head);
        nameView = (TextView) this.findViewById(R.id.msg_file_name);
        downloadOpenView = (TextView) this.findViewById(R.id.msg_file_download_open);
        transmitView = (TextView) this.findViewById(R.id.msg_file_transmit);
        progressBar = (ProgressBar) this.findViewById(R.id.msg_dialog_detail_file_download_process);
        progressText = (TextView) this.findViewById(R.id.msg_dialog_detail_file_download_text);
        // Forwarding wraps the file as a reference chat and hands it to
        // DialogRefSelectConvActivity to choose a target conversation.
        transmitView.setOnClickListener((view) -> {
            Chat refchat;
            if (doc != null) {
                ChatFile chatFile = doc.getFile();

                // Rewrites the resource id as "ref:<chatId>:<resId>", e.g. chat "c1" and resId
                // "r9" give "ref:c1:r9"; the ChatFile object is changed in place, so a second
                // click sees the "ref" prefix and leaves it alone.
                if (chatFile.getResId() != null && chatFile.getResId().length() > 0 && !chatFile.getResId().startsWith("ref")) {
                    String pre = "ref:";
                    chatFile.setResId(pre + chatId + ":" +
                            chatFile.getResId());
                }
                refchat = ChatOperationUtil.refChat(getApplicationContext(), ReflectUtil
                        .toJsonString(doc), 12);
                try {
                    // The chat row is read again here; if the lookup fails or finds nothing, the
                    // deliver status falls back to 3, otherwise the chat's own status is copied.
                    chat = DBHelper.getInstance(getApplicationContext()).getChatDao().queryForId(chatId);
                } catch (SQLException e) {
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                }
                refchat.setDeliverStatus(chat == null ? 3 : chat.getDeliverStatus());
            } else {
                ChatDocument cDoc = new ChatDocument();
                ChatFile chatFile = file.getFile();
                // Same "ref:" prefixing as the document branch, applied to the group file's
                // ChatFile.
                if (chatFile.getResId().length() > 0 && !chatFile.getResId().startsWith("ref")) {
                    String pre = "ref:";
                    chatFile.setResId(pre + chatId + ":" +
                            chatFile.getResId());
                }
                // Wraps the group file in a new ChatDocument so that refChat receives the same
                // JSON shape as in the document branch.
                cDoc.setFile(chatFile);
                cDoc.setName(file.getName());
                refchat = ChatOperationUtil.refChat(getApplicationContext(), ReflectUtil.toJsonString(cDoc), 12);
                refchat.setDeliverStatus(2);
            }
            Intent intent1 = new Intent(getApplicationContext(),
                    DialogRefSelectConvActivity.class);
            intent1.putExtra("refChat", refchat);
            startActivity(intent1);

        });
        // Runs last because it needs the views found above and the doc, file and chatId extras.
        initView();
    }

    private void initView() {
        photoOptions = new RequestOptions();
        ChatFile chatFile;
        if (doc != null) {
            try {
                // The chat is needed here to build msgResId and later in checkFileExist and the
                // open handler to tell whether this user sent the file.
                chat = DBHelper.getInstance(this).getChatDao().queryForId(chatId);
            } catch (SQLException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            docName = doc.getName();
            chatFile = doc.getFile();
            doc.showImage(headView, this, photoOptions, chatId);

            // With a non-empty imFileId the key is imFileId_imFileResId; otherwise it is
            // chatId_resId, e.g. "c1" and "r9" give "c1_r9". Group files use fileId_resId.
            if (chat != null && chat.getImFileId().length() > 0) {
                msgResId = chat.getImFileId() + "_" + chat.getImFileResId();
            } else {
                msgResId = chatId + "_" + doc.getFile().getResId();
            }
        } else {
            docName = file.getName();
            chatFile = file.getFile();
            file.showImage(headView, this, photoOptions, chatId);
            msgResId = file.getFileId() + "_"
                    + file.getFile().getResId();
        }
        // A name saved by an earlier download, which may have been renamed, replaces the document
        // name so the title matches the file on disk.
        String filename = FileState.loadFileName(this, msgResId);
        if (filename != null && filename.length() > 0) {
            docName = filename;
        }
        nameView.setText(docName);
        format = chatFile.getFormat();
        length = chatFile.getSize();
        downloadUrl = SeuUtil.analyzeFileUrl(
                chatFile.getResId(), chatId);
        filePath = FileUtil.getFilePathByFormat(this,format);
        // localFileName keeps only the last path segment, so a name containing directories cannot
        // move the file out of the format folder.
        localPath = filePath + localFileName(docName);
        // Pictures are shown in picView and fetched right away if no complete copy exists; other
        // types show the file panel and wait for the button.
        if (FileUtil.getFileTypeByFormat(this,format)
                .equals("pic")) {
            picView.setVisibility(View.VISIBLE);
            otherLayout.setVisibility(View.GONE);
            checkFileExist();
            if (!hasDownload) {
                downloadFile();

            } else {
                Glide.with(DialogFileDetailActivity.this).load("file:///" + localPath)
                        .apply(photoOptions).into(picView);
            }
            // Forced to true even when a download was just started, so for pictures the button
            // always ends up as "open".
            hasDownload = true;
            initDownloadState();
        } else {
            otherLayout.setVisibility(View.VISIBLE);
            picView.setVisibility(View.GONE);
            checkFileExist();
            initDownloadState();

        }
    }

    /**
     * Returns null unchanged and otherwise the last path segment, e.g. "a/b/report.pdf" gives
     * "report.pdf"; a bare "." or ".." becomes "_" or "__" so it cannot name a directory.
     */
    private static String localFileName(String name) {
        if (name == null) {
            return name;
        }
        String base = new File(name).getName();
        if (base.equals(".") || base.equals("..")) {
            base = base.replace('.', '_');
        }
        return base;
    }

    private void checkFileExist() {
        File f = new File(localPath);
        File parent = f.getParentFile();
        // Creates the target folder now so a later download can write into it.
        if (!parent.exists()) {
            parent.mkdirs();
        }
        // When FileState records a download and the file exists, its length decides the outcome:
        // at least the expected size means complete, anything shorter is treated as still
        // downloading.
        if (FileState.downLoadState(this, msgResId) && f.exists()) {
            if (doc != null) {
                if (f.length() >= doc.getFile().getSize()) {
                    hasDownload = true;
                } else {
                    hasDownload = false;
                    downLoading = true;
                }
            } else {
                if (f.length() >= file.getFile().getSize()) {
                    hasDownload = true;
                } else {
                    hasDownload = false;
                    downLoading = true;
                }
            }
        } else {
            // 自己发送的文件优先使用本地原路径
            if (doc != null) {
                // If the current user sent the file (inOut 1 for a chat document), the original
                // file it was sent from is used directly when it still exists, and no download is
                // needed.
                if (chat != null && chat.getInOut() == 1) {
                    String sendPath = doc.getFile().getPath();
                    if (sendPath != null) {
                        File sendFile = new File(sendPath);
                        if (sendFile.exists()) {
                            localPath = sendPath;
                            hasDownload = true;
                        } else {
                            hasDownload = false;
                        }
                    } else {
                        hasDownload = false;
                    }
                } else {
                    hasDownload = false;
                }
            } else {
                // The numeric user id is made a string by concatenation so it can be compared with
                // the group file's creator id.
                String userId = "" + SeuMobileUtil.getCurrentUserId();
                if (userId.equals(file.getCreaterId())) {
                    String sendPath = file.getFile().getPath();
                    if (sendPath != null) {
                        File sendFile = new File(sendPath);
                        if (sendFile.exists()) {
                            localPath = sendPath;
                            hasDownload = true;
                        } else {
                            hasDownload = false;
                        }
                    } else {
                        hasDownload = false;
                    }
                } else {
                    hasDownload = false;
                }
            }
        }
    }

    /**
     * Sets the button text and click action from the two flags; it is called again after a cancel
     * and after success to refresh both.
     */
    private void initDownloadState() {
        if (hasDownload) {
            downloadOpenView.setText(getResources().getString(
                    R.string.msg_file_open_bt));
            downloadOpenView.setOnClickListener((view) -> {
                // Opens the sender's original file when this user sent it and it still exists,
                // otherwise localPath, with the format deciding how FileUtil opens it.
                String path = localPath;
                if (doc != null) {

                    if (chat != null && chat.getInOut() == 1) {
                        String sendPath = doc.getFile().getPath();
                        if (sendPath != null) {
                            File sendFile = new File(sendPath);
                            if (sendFile.exists()) {
                                path = sendPath;
                            }
                        }
                    }
                } else {
                    String userId = ""
                            + SeuMobileUtil
                            .getCurrentUserId();
                    if (userId.equals(file.getCreaterId())) {
                        String sendPath = file.getFile().getPath();
                        if (sendPath != null) {
                            File sendFile = new File(sendPath);
                            if (sendFile.exists()) {
                                path = sendPath;
                            }
                        }
                    }
                }
                FileUtil.openFile(getApplicationContext(), path, format);
            });
        } else {
            if (!downLoading) {
                downloadOpenView.setText(getResources().getString(
                        R.string.msg_download_file));
            } else {
                downloadOpenView.setText(getResources().getString(
                        R.string.msg_cancel_download_file));
            }

            final DialogFileDetailActivity activity = this;
            downloadOpenView.setOnClickListener((view) -> {
                if (!downLoading) {
                    // The size string goes to SeuMobileUtil.checkNet, and the download only starts
                    // when it calls onNetCallBack.
                    String sizeStr = SeuUtil.changeBtoKb(length);
                    SeuMobileUtil.checkNet(activity, new SeuMobileUtil.CheckNetCallBack() {
                        @Override
                        public void onNetCallBack() {
                            downloadFile();
                        }
                    }, sizeStr);
                } else {
                    //文件下载中状态
                    FileDownMngr.getInstance().stopTask(chatId);
                    File file = new File(localPath);
                    if (file.exists()) {
                        file.delete();
                    }
                    downLoading = false;
                    hasDownload = false;
                    initDownloadState();
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.INVISIBLE);
                    progressText.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    // 下载文件
    final void downloadFile() {
        // The path may be renamed before the download, and the final name after the last "/" is
        // saved under msgResId (e.g. "/d/report.pdf" saves "report.pdf") so later visits show and
        // find the same file.
        localPath = FileState.reNameFile(localPath);
        FileState fileState = new FileState();
        fileState.setMsgId(msgResId);
        fileState.setFileName(localPath.substring(localPath.lastIndexOf("/")+1));
        FileState.saveFileState(this, fileState);
        File downloadfile = new File(localPath);
        final DialogFileDetailActivity activity = this;


        // The task is keyed by chatId, the same key progressChange filters on and stopTask
        // cancels. The completion callback ignores its arguments, refreshes the title from the
        // saved name and, for pictures, loads the file into picView unless the activity is
        // finishing.
        FileDownMngr.getInstance().downLoadTask(chatId, downloadUrl, downloadfile, (arg0, arg1, arg2) -> {
                    String newfilename = FileState.loadFileName(
                            activity, msgResId);
                    if (newfilename != null && newfilename.length() > 0) {
                        docName = newfilename;
                    }
                    nameView.setText(docName);
                    if (FileUtil.getFileTypeByFormat(
                            activity, format).equals("pic") && !activity.isFinishing()) {
                        Glide.with(DialogFileDetailActivity.this).load("file:///" + localPath)
                                .apply(photoOptions).into(picView);

                    }
                }
        );
    }

    public void exitActivity() {
        finish();
    }

    /**
     * Events arrive for every task; only those whose key matches this screen's task are handled.
     */
    FileDownMngr.ProgressChange progressChange = new FileDownMngr.ProgressChange() {

        @Override
        public void onSuccess(final String key) {
            if (key == null || !key.equals(chatId)) {
                return;
            }
            // Hides the progress views and switches the button to "open" by setting hasDownload
            // and rebuilding it.
            progressBar.setVisibility(View.INVISIBLE);
            progressText.setVisibility(View.INVISIBLE);
            hasDownload = true;
            initDownloadState();

        }

        @Override
        public void onProgressChange(final String key, final int process) {
            if (key == null || !key.equals(chatId)) {
                return;
            }
            // Only the progress views are updated here; setting downLoading makes the next button
            // click take the cancel path even though the label is not refreshed.
            progressBar.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
            progressBar.setProgress(process);
            progressText.setText("正在下载  " + process + "%");
            downLoading = true;
        }

        @Override
        public void onFailure(String key) {

        }
    };


    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the removal in onPause, so download events change this screen only while it
        // is in the foreground.
        FileDownMngr.getInstance().addListenner(progressChange);
    }

    @Override
    protected void onPause() {
        super.onPause();
        FileDownMngr.getInstance().removeListenner(progressChange);
    }
}
