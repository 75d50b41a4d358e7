/*
 * Fills MessageExplainer's table once. If a message's kind is registered later, or never,
 * explainMessage only logs the message and drops it.
 */
package com.minonix.iportal.service.pushcmd;

import com.minonix.iportal.service.xmpp.MessageExplainer;

/**
 * Registers, at process start, the handlers of the push commands (messages that are not chats).
 */
public class RegisterPushCmd {

    public static void init() {
        MessageExplainer explainer = MessageExplainer.getInstance();
        explainer.register(DeleteSessionCmd.TYPE, new DeleteSessionCmd());
    }
}
