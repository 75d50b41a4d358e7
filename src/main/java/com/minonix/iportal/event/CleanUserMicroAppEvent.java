/*
 * Wraps a single public int, type, set by the constructor for subscribers.
 */
package com.minonix.iportal.event;

/**
 * The user's micro apps changed; type 1 = reload the list.
 */
public class CleanUserMicroAppEvent {

    public int type;

    public CleanUserMicroAppEvent(int type) {
        this.type = type;
    }
}
