/*
 * Holds one public int, type, set by the constructor for subscribers.
 */
package com.minonix.iportal.event;

/**
 * A card was added; type 1 = reload the card lists.
 */
public class RefreshAddCardEvent {

    public int type;

    public RefreshAddCardEvent(int type) {
        this.type = type;
    }
}
