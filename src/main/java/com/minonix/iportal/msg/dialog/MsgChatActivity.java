/*
 * Picks the chat screen for the selected conversation, starts it and finishes at once, so this
 * activity never shows a layout.
 */
package com.minonix.iportal.msg.dialog;

import android.content.Intent;
import android.os.Bundle;

import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.util.SeuMobileUtil;

/**
 * Opens the chat of a conversation chosen to forward a message to, with the message to send
 * ("refChat"). Its extras are those of DialogRefSelectConvActivity: "targetAddress" (the full
 * address "u:<id>" / "b:<boxId>"), "targetId" (the path), "targetName", "targetIsGroup",
 * "targetIsGroupBox". A group (either flag "1") goes to DialogClusterActivity, any other to DialogPersonActivity,
 * both of which take the full address as "targetId".
 */
public class MsgChatActivity extends SudyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent from = getIntent();
        String address = from.getStringExtra("targetAddress");
        Chat refChat = (Chat) from.getSerializableExtra("refChat");
        // A flag that is null or anything other than "1" counts as not a group.
        boolean group = "1".equals(from.getStringExtra("targetIsGroup")) || "1".equals(from.getStringExtra("targetIsGroupBox"));
        Intent intent = new Intent(this, group ? DialogClusterActivity.class : DialogPersonActivity.class);
        // The chat screen gets the current user's address in the same "u:" form.
        intent.putExtra("userId", "u:" + SeuMobileUtil.getCurrentUserId());
        intent.putExtra("targetId", address);
        intent.putExtra("targetName", from.getStringExtra("targetName"));
        // The forwarded message is attached only when one was passed in.
        if (refChat != null) {
            intent.putExtra("refChat", refChat);
        }
        startActivity(intent);
        // Finishing here means back from the chat skips this screen.
        finish();
    }
}
