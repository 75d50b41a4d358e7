/*
 * Sends every PhoneService action to JSUtil.unsupported, ignoring the web view and params.
 */
package com.minonix.iportal.service.js;

import android.webkit.WebView;

import java.util.Map;

/**
 * JS service "PhoneService". Nothing in the app says what its actions do, so every action is
 * answered with a failure that says so.
 */
public class PhoneCall implements JsCall {

    /**
     * Answers through the callback with code 0, and returns null so exec has nothing to return at
     * once.
     */
    @Override
    public Result call(WebView webView, String action, Map<String, String> params, Callback callback) {
        callback.sendResult(JSUtil.unsupported("PhoneService", action));
        return null;
    }
}
