/*
 * Bundles the two objects in one event, both set together by the only constructor, so subscribers
 * receive them as a pair.
 */
package com.minonix.iportal.event;

import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;

/**
 * A chat message arrived: the saved chat and its updated conversation row.
 */
public class ReceiveChatMsgEvent {

    public Chat chat;
    public Conversation conv;

    public ReceiveChatMsgEvent(Chat chat, Conversation conv) {
        this.chat = chat;
        this.conv = conv;
    }
}
