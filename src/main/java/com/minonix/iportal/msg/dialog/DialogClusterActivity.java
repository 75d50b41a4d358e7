package com.minonix.iportal.msg.dialog;

import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.util.ChatUtil;
import com.minonix.iportal.util.SeuMobileUtil;

/**
 * The group chat (extras "userId", "targetId" "b:<boxId>", "targetName", optional "refChat").
 * Its list, input bar and tabs come with the group chat (issue 11); so far the screen carries the
 * group's name and sends a forwarded message ("refChat") to the group.
 */
public class DialogClusterActivity extends SudyActivity {

    /** A new album in the group that the "more" tab marks. */
    public static boolean hasNewAlbum = false;

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_dialog_cluster);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleBack(true, R.drawable.nav_back_white);
        setTitleName(getIntent().getStringExtra("targetName"));
        setTitleNameColor(ContextCompat.getColor(this, R.color.white));
        setToolBarColor(R.color.primaryColor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Chat refChat = (Chat) getIntent().getSerializableExtra("refChat");
        if (refChat != null) {
            refChat.setOwnerId(SeuMobileUtil.getCurrentUserId());
            refChat.setReceiverId(getIntent().getStringExtra("targetId"));
            ChatUtil.sendMessageInBackground(this, refChat);
            toast("已发送");
        }
    }
}
