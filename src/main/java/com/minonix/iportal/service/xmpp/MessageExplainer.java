/*
 * A dispatch table from xmppType to PushCmd, filled by RegisterPushCmd and read by explainMessage;
 * XMPPManager calls explainMessage for headline stanzas. The concurrent map lets registration and
 * lookup run on different threads. A later register for the same type replaces the earlier
 * command.
 */
package com.minonix.iportal.service.xmpp;

import android.content.Context;

import com.minonix.iportal.db.msg.Message;
import com.minonix.iportal.service.pushcmd.PushCmd;
import com.minonix.iportal.util.SeuLogUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands a message that is not a chat (by push or from the chat server) to the command registered
 * for its kind (xmppType); see RegisterPushCmd.
 */
public class MessageExplainer {
    private static MessageExplainer instance;
    private final Map<Integer, PushCmd> commands = new ConcurrentHashMap<>();

    public static synchronized MessageExplainer getInstance() {
        if (instance == null) {
            instance = new MessageExplainer();
        }
        return instance;
    }

    public void register(int xmppType, PushCmd command) {
        commands.put(xmppType, command);
    }

    public void explainMessage(Message message, Context context) {
        // A kind with no command is logged and dropped, never thrown. execute runs on the caller's
        // thread, which for XMPP is the reader thread.
        PushCmd command = commands.get(message.getXmppType());
        if (command == null) {
            SeuLogUtil.error("MessageExplainer", "no command for xmppType " + message.getXmppType());
            return;
        }
        command.execute(message, context);
    }
}
