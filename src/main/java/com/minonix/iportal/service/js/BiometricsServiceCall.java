/*
 * Opens a biometric screen for the page and leaves the page's callback with that screen, which
 * answers later.
 */
package com.minonix.iportal.service.js;

import android.content.Intent;
import android.webkit.WebView;

import com.minonix.iportal.FingerprintIdentificationActivity;
import com.minonix.iportal.mine.face.FrontCameraActivity;

import java.util.Map;

/**
 * JS service "BiometricsService": "fingerprint" checks the fingerprint in
 * FingerprintIdentificationActivity, "face" takes a face photo in mine/face/FrontCameraActivity
 * (params.type); each answers the page through its jsKey.
 */
public class BiometricsServiceCall implements JsCall {

    @Override
    public Result call(WebView webView, String action, Map<String, String> params, Callback callback) {
        Intent intent;
        if ("fingerprint".equals(action)) {
            intent = new Intent(webView.getContext(), FingerprintIdentificationActivity.class);
        } else if ("face".equals(action)) {
            intent = new Intent(webView.getContext(), FrontCameraActivity.class);
            // type is passed on as given; a missing param puts a null extra.
            intent.putExtra("type", params.get("type"));
        } else {
            // Unknown actions are answered here and return before anything goes into
            // ParameterPipe.
            callback.sendResult(JSUtil.unsupported("BiometricsService", action));
            return null;
        }
        // Only the key travels in the Intent. The screen uses it to take the callback back out of
        // ParameterPipe.
        intent.putExtra("jsKey", ParameterPipe.putParam(callback));
        JSUtil.startActivity(webView.getContext(), intent);
        return null;
    }
}
