/*
 * Wraps one public string, initView, passed to the constructor and read directly by subscribers.
 */
package com.minonix.iportal.event;

/**
 * The web app to open is set up; initView "1" = load it.
 */
public class InitHtmlViewEvent {

    public String initView;

    public InitHtmlViewEvent(String initView) {
        this.initView = initView;
    }
}
