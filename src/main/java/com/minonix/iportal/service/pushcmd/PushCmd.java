/*
 * One action per kind of non-chat message. MessageExplainer looks the action up by xmppType and
 * calls execute with the message.
 */
package com.minonix.iportal.service.pushcmd;

import android.content.Context;

import com.minonix.iportal.db.msg.Message;

/**
 * A push command: what the app does for a message of one kind (xmppType) that is not a chat.
 */
public interface PushCmd {
    void execute(Message message, Context context);
}
