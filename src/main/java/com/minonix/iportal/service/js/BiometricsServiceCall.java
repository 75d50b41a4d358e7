package com.minonix.iportal.service.js;

import android.webkit.WebView;

import java.util.Map;

/**
 * JS service "BiometricsService": checks the fingerprint in FingerprintIdentificationActivity (jsKey).
 * That part of the app is not in it yet, so every action is answered with a failure that says so.
 */
public class BiometricsServiceCall implements JsCall {

    @Override
    public Result call(WebView webView, String action, Map<String, String> params, Callback callback) {
        callback.sendResult(JSUtil.unavailable("BiometricsService", action));
        return null;
    }
}
