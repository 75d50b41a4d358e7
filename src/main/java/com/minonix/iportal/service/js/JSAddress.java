/*
 * Holds a type and id pair that prints in type:id form.
 */
package com.minonix.iportal.service.js;

/**
 * The address of what a page belongs to, as a SeuWebView carries it: "a:<appId>" for an app,
 * "w:<componentId>" for a home card.
 */
public class JSAddress {
    private final String type;
    private final String id;

    public JSAddress(String type, String id) {
        this.type = type;
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        // For example, type "a" and id "12" give "a:12"; a null part prints as "null".
        return type + ":" + id;
    }
}
