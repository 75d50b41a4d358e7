/*
 * Holds the framing of a mixed message. bubble starts true, so a decoration whose setters were
 * never called is framed in a bubble, and bubbleColor may stay null. Each setter rewrites the
 * bound chat's content.
 */
package com.minonix.iportal.db.msg.content.mix;

import com.minonix.iportal.db.msg.content.ChatPart;

/**
 * How a mixed message is framed: in a bubble or not, and the bubble colour (the suffix of the
 * drawables my_dialog_bg_<colour> / other_dialog_bg_<colour>).
 */
public class MixDecoration extends ChatPart {

    private static final long serialVersionUID = 1L;

    private boolean bubble = true;
    private String bubbleColor;

    public boolean isBubble() {
        return bubble;
    }

    public void setBubble(boolean bubble) {
        this.bubble = bubble;
        changed();
    }

    public String getBubbleColor() {
        return bubbleColor;
    }

    public void setBubbleColor(String bubbleColor) {
        this.bubbleColor = bubbleColor;
        changed();
    }
}
