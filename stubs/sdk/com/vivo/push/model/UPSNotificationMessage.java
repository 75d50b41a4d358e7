/*
 * Stand-in for vivo push's UPSNotificationMessage: a tapped vivo notification, its parameters and
 * what it opens (skip type 4 = a page given by the skip content). Push is a host service; a
 * receiver builds one from what it gets.
 */
package com.vivo.push.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Only the params and skip fields are held here; vivo's class also carries the title, content and
 * message id.
 */
public class UPSNotificationMessage {
    private Map<String, String> params = new HashMap<>();
    private String skipContent;
    private int skipType;

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public String getSkipContent() {
        return skipContent;
    }

    public void setSkipContent(String skipContent) {
        this.skipContent = skipContent;
    }

    public int getSkipType() {
        return skipType;
    }

    public void setSkipType(int skipType) {
        this.skipType = skipType;
    }
}
