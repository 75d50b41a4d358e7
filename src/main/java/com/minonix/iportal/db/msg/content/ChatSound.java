/*
 * Wraps the recording of a voice message. A new ChatAudio is first bound to this part's chat, so
 * later changes to its length or path also rewrite the chat content.
 */
package com.minonix.iportal.db.msg.content;

import com.minonix.iportal.db.msg.content.obj.ChatAudio;

/**
 * Content of a voice message (content types 4 and 11).
 */
public class ChatSound extends ChatPart {

    private static final long serialVersionUID = 1L;

    private ChatAudio audio;

    public ChatAudio getAudio() {
        return audio;
    }

    public void setAudio(ChatAudio audio) {
        this.audio = audio;
        adopt(audio);
        changed();
    }

    @Override
    protected ChatPart[] parts() {
        return new ChatPart[]{audio};
    }
}
