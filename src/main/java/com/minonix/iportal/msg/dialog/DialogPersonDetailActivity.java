/*
 * Shows the contact of a one-to-one chat and lets the user clear its history. onCreate reads the
 * numeric user id from the path of the targetId address. That id feeds the head image and the
 * contact-details screen. The clear button opens a confirm dialog whose confirm action runs
 * clearHistory, which deletes the stored messages, blanks the conversation preview and sets
 * RESULT_OK without closing the screen.
 */
package com.minonix.iportal.msg.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.msg.ContactUserDetailActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;

import java.sql.SQLException;

/**
 * The settings of a one-to-one chat (extras "targetId" "u:<id>", "targetName"): the contact (a
 * tap opens the contact's details) and clearing the chat's history on this phone, after which
 * the chat gets RESULT_OK and empties its list.
 */
public class DialogPersonDetailActivity extends SudyActivity {

    private String targetId;
    private String targetName;

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_dialog_person_detail);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleBack(true, R.drawable.nav_back_white);
        setTitleName("聊天信息");
        setTitleNameColor(ContextCompat.getColor(this, R.color.white));
        setToolBarColor(R.color.primaryColor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        targetId = getIntent().getStringExtra("targetId");
        targetName = getIntent().getStringExtra("targetName");
        // Long.parseLong throws if the path is not a number, and that would abort onCreate.
        final long uid = Long.parseLong(new Address(targetId).getPath());
        ((TextView) findViewById(R.id.person_detail_name)).setText(targetName);
        ShowHeadUtil.getInstance(this).showListHead(null, (ImageView) findViewById(R.id.person_detail_head), uid);
        findViewById(R.id.person_detail_user).setOnClickListener(v -> {
            Intent intent = new Intent(this, ContactUserDetailActivity.class);
            intent.putExtra("fromType", "user");
            intent.putExtra("fromActivity", "DialogNewActivity");
            intent.putExtra("haveSearchIcon", false);
            intent.putExtra("userName", targetName);
            intent.putExtra("user", uid);
            startActivity(intent);
        });
        findViewById(R.id.person_detail_clear).setOnClickListener(v -> AlertDialogUtil.confirm(this,
                (AlertDialogUtil.SOnClickListener) this::clearHistory, new String[]{"确定清空与" + targetName + "的聊天记录吗？", "", "清空"}));
    }

    private void clearHistory() {
        // Builds the current user's address the same way as the stored myId column, so the
        // statements below match this user's rows only.
        String myId = new Address("u", SeuMobileUtil.getCurrentUserId() + "").toString();
        try {
            DBHelper helper = DBHelper.getInstance(this);
            // Deletes every stored message between this user and the target. The conversation row
            // is kept, and only its msgContent preview is blanked.
            helper.getChatDao().executeRaw("delete from t_m_chat where myId=? and chatterId=?", myId, targetId);
            helper.getConversationDao().executeRaw("update t_m_conversation set msgContent=? where userId=? and targetId=?",
                    "", myId, targetId);
        } catch (SQLException e) {
            // A failure is only logged, and the toast and result below follow either way.
            SeuLogUtil.error(e);
        }
        toast("聊天记录已清空");
        // The screen stays open, and the caller receives RESULT_OK when the user leaves it.
        setResult(RESULT_OK);
    }
}
