/*
 * Base class for every content part: a bound part rewrites its chat's content on each setter.
 * Binding walks the tree of sub parts that subclasses report through parts(), so a whole tree is
 * bound by one call on its root.
 */
package com.minonix.iportal.db.msg.content;

import com.minonix.iportal.db.msg.Chat;

import java.io.Serializable;

/**
 * A part of a chat's content JSON (photo, thumb, file...). A part read from a Chat stays tied to
 * it: every setter writes the whole content back into the chat (Chat.getContent()).
 */
public abstract class ChatPart implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so a part restored by Java serialization is unbound until bindChat is called
     * again. Until then its setters change only the object.
     */
    private transient Chat chat;

    // Ties this part and its sub parts to the chat whose content they are.
    public void bindChat(Chat chat) {
        this.chat = chat;
        for (ChatPart part : parts()) {
            if (part != null) {
                part.bindChat(chat);
            }
        }
    }

    // The sub parts of a container part.
    protected ChatPart[] parts() {
        return new ChatPart[0];
    }

    // Ties a newly set sub part to this part's chat.
    protected void adopt(ChatPart part) {
        if (part != null) {
            part.bindChat(chat);
        }
    }

    // Called by every setter.
    protected void changed() {
        if (chat != null) {
            chat.writeContent();
        }
    }
}
