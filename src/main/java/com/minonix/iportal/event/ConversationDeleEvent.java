/*
 * Holds a single public int, type, given to the constructor for subscribers.
 */
package com.minonix.iportal.event;

/**
 * Conversations were deleted; type 1 = redraw the list.
 */
public class ConversationDeleEvent {

    public int type;

    public ConversationDeleEvent(int type) {
        this.type = type;
    }
}
