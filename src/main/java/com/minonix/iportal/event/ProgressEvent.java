/*
 * Both constructors set id and state; the Chat one takes id from chat.getId(), so chat must not be
 * null there, while the String one leaves chat null.
 */
package com.minonix.iportal.event;

import com.minonix.iportal.db.msg.Chat;

/**
 * Upload progress of a message or photo (id): state 0 progress changed (percent in
 * SettingManager.FILE_PROCESS), 1 uploaded so chat can be sent, 2 finished (hide the bar).
 */
public class ProgressEvent {

    public int state;
    public String id;
    public Chat chat;

    public ProgressEvent(String id, int state) {
        this.id = id;
        this.state = state;
    }

    public ProgressEvent(Chat chat, int state) {
        this.chat = chat;
        this.id = chat.getId();
        this.state = state;
    }
}
