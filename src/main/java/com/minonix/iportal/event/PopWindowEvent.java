/*
 * Carries one public string, msg, that the constructor sets for subscribers.
 */
package com.minonix.iportal.event;

/**
 * Closes the home page's popup menu.
 */
public class PopWindowEvent {

    public String msg;

    public PopWindowEvent(String msg) {
        this.msg = msg;
    }
}
