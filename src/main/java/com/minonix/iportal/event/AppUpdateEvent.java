/*
 * Wraps a single public string, msg, set once by the constructor.
 */
package com.minonix.iportal.event;

/**
 * An app card update finished ("ok") or was cancelled (the app id).
 */
public class AppUpdateEvent {

    public String msg;

    public AppUpdateEvent(String msg) {
        this.msg = msg;
    }
}
