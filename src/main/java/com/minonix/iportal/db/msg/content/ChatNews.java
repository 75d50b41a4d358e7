/*
 * Holds only the bubble flag of a news message, which starts at 1. Every change is written
 * straight back into the chat content.
 */
package com.minonix.iportal.db.msg.content;

/**
 * Content of a news message (content type 16); bubble 0 shows it without a chat bubble.
 */
public class ChatNews extends ChatPart {

    private static final long serialVersionUID = 1L;

    private int bubble = 1;

    public int getBubble() {
        return bubble;
    }

    public void setBubble(int bubble) {
        this.bubble = bubble;
        changed();
    }
}
