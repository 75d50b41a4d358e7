/*
 * Holds a video message's thumbnail and video object, both reported by parts(), so binding this
 * part binds both. Each setter binds the new object before rewriting the chat content, which lets
 * later edits inside that object reach the chat too.
 */
package com.minonix.iportal.db.msg.content;

import com.minonix.iportal.db.msg.content.obj.ChatThumb;
import com.minonix.iportal.db.msg.content.obj.ChatVideoObj;

/**
 * Content of a video message (content type 15).
 */
public class ChatVideo extends ChatPart {

    private static final long serialVersionUID = 1L;

    private ChatThumb thumb;
    private ChatVideoObj video;

    public ChatThumb getThumb() {
        return thumb;
    }

    public void setThumb(ChatThumb thumb) {
        this.thumb = thumb;
        adopt(thumb);
        changed();
    }

    public ChatVideoObj getVideo() {
        return video;
    }

    public void setVideo(ChatVideoObj video) {
        this.video = video;
        adopt(video);
        changed();
    }

    @Override
    protected ChatPart[] parts() {
        return new ChatPart[]{thumb, video};
    }
}
