/*
 * Wraps the decoration of a mixed message as its only sub part. A decoration set here is bound to
 * this part's chat, so later changes to its bubble or colour rewrite the chat content.
 */
package com.minonix.iportal.db.msg.content.mix;

import com.minonix.iportal.db.msg.content.ChatPart;

/**
 * Content of a mixed message (content type 20), drawn by ItemDialogMixLayout.
 */
public class ChatMix extends ChatPart {

    private static final long serialVersionUID = 1L;

    private MixDecoration decoration;

    public MixDecoration getDecoration() {
        return decoration;
    }

    public void setDecoration(MixDecoration decoration) {
        this.decoration = decoration;
        adopt(decoration);
        changed();
    }

    @Override
    protected ChatPart[] parts() {
        return new ChatPart[]{decoration};
    }
}
