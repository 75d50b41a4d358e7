/*
 * An immutable holder for the title of one menu entry, which QQTipView shows and reports on a tap.
 */
package com.minonix.iportal.view;

/**
 * One entry of a QQTipView.
 */
public class QQTipItem {

    private final String title;

    public QQTipItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
