/*
 * Locates one video file by format, server resId and local path. Each setter stores its value and
 * then calls the inherited changed(), and nothing checks or links the three fields.
 */
package com.minonix.iportal.db.msg.content.obj;

import com.minonix.iportal.db.msg.content.ChatPart;

/**
 * The video file of a video message.
 */
public class ChatVideoObj extends ChatPart {

    private static final long serialVersionUID = 1L;

    private String format;
    private String resId;
    private String path;

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
        changed();
    }

    public String getResId() {
        return resId;
    }

    public void setResId(String resId) {
        this.resId = resId;
        changed();
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
        changed();
    }
}
