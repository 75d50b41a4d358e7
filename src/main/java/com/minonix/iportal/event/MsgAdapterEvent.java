/*
 * The constructor used fixes the kind: the long one sets type 0 and only timeStamp, the Chat one
 * sets type 1 with chat and filePath, so as constructed the type matches the filled fields and the
 * rest stay null or 0.
 */
package com.minonix.iportal.event;

import com.minonix.iportal.db.msg.Chat;

/**
 * From a chat list to its screen: type 0 = the newest shown message time is now timeStamp
 * (after a delete); type 1 = send chat again, with the file at filePath (may be "").
 */
public class MsgAdapterEvent {

    public int type;
    public long timeStamp;
    public String filePath;
    public Chat chat;

    public MsgAdapterEvent(long timeStamp) {
        this.type = 0;
        this.timeStamp = timeStamp;
    }

    public MsgAdapterEvent(Chat chat, String filePath) {
        this.type = 1;
        this.chat = chat;
        this.filePath = filePath;
    }
}
