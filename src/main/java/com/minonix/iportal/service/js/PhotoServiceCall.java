/*
 * For getPhoto, opens the picture screen and parks the page's callback there so the screen can
 * answer.
 */
package com.minonix.iportal.service.js;

import android.content.Intent;
import android.webkit.WebView;

import com.minonix.iportal.publication.SelectArticlePicWindow;

import java.util.Map;

/**
 * JS service "PhotoService": "getPhoto" takes or picks a picture in
 * publication/SelectArticlePicWindow (jsKey), which answers the page with it (pic, fileName).
 */
public class PhotoServiceCall implements JsCall {

    @Override
    public Result call(WebView webView, String action, Map<String, String> params, Callback callback) {
        if ("getPhoto".equals(action)) {
            Intent intent = new Intent(webView.getContext(), SelectArticlePicWindow.class);
            // The callback goes into ParameterPipe and only its key travels in the Intent.
            intent.putExtra("jsKey", ParameterPipe.putParam(callback));
            JSUtil.startActivity(webView.getContext(), intent);
        } else {
            // Other actions get the unsupported result right away.
            callback.sendResult(JSUtil.unsupported("PhotoService", action));
        }
        // Returns null in both cases; getPhoto's answer comes later from the picture screen.
        return null;
    }
}
