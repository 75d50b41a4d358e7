/*
 * Wraps one public string, msg, set by the constructor and read by subscribers.
 */
package com.minonix.iportal.event;

/**
 * The friends and groups were loaded into the database; msg "1" = done.
 */
public class FriendInitCompleteEvent {

    public String msg;

    public FriendInitCompleteEvent(String msg) {
        this.msg = msg;
    }
}
