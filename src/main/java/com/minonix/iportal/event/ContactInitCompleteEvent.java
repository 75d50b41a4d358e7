/*
 * Wraps one public string, msg, set by the constructor and read directly by subscribers.
 */
package com.minonix.iportal.event;

/**
 * The contact directory (departments and their people) was stored in the database; msg "1" =
 * done.
 */
public class ContactInitCompleteEvent {

    public String msg;

    public ContactInitCompleteEvent(String msg) {
        this.msg = msg;
    }
}
