/*
 * Stand-in for MiPush's MiPushMessage: a message from Xiaomi push with its extra key/values.
 * Push is a host service; a receiver builds one from what it gets.
 */
package com.xiaomi.mipush.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Only the extras are kept here; MiPush's class also carries the content, title and message id.
 */
public class MiPushMessage {
    private Map<String, String> extra = new HashMap<>();

    public Map<String, String> getExtra() {
        return extra;
    }

    public void setExtra(Map<String, String> extra) {
        this.extra = extra;
    }

    @Override
    public String toString() {
        return "MiPushMessage{extra=" + extra + "}";
    }
}
