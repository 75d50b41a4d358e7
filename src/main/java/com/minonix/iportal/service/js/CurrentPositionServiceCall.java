package com.minonix.iportal.service.js;

import android.webkit.WebView;

import java.util.Map;

/**
 * JS service "LocationService": reports the position from util/LocationUtil.
 * That part of the app is not in it yet, so every action is answered with a failure that says so.
 */
public class CurrentPositionServiceCall implements JsCall {

    @Override
    public Result call(WebView webView, String action, Map<String, String> params, Callback callback) {
        callback.sendResult(JSUtil.unavailable("LocationService", action));
        return null;
    }
}
