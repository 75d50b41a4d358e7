/*
 * Wraps one public string, htmlTitle, set by the constructor for subscribers.
 */
package com.minonix.iportal.event;

/**
 * The title of the web page shown.
 */
public class HtmlTitleEvent {

    public String htmlTitle;

    public HtmlTitleEvent(String htmlTitle) {
        this.htmlTitle = htmlTitle;
    }
}
