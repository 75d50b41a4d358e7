/*
 * Shared launch and failure-answer helpers for the JS service classes.
 */
package com.minonix.iportal.service.js;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Helpers for the JS services.
 */
public class JSUtil {

    /** Starts a screen from a web view's context, which may not be an Activity. */
    public static void startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-Activity context throws unless the new-task flag is
            // set.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The answer of a service whose actions the app does not have. */
    static JsCall.Result unsupported(String service, String action) {
        // Gives code 0 and null data. For example, service "Ajax" and action "get" give a message
        // ending in "Ajax.get".
        return new JsCall.Result(0, "不支持的服务: " + service + "." + action, null);
    }
}
