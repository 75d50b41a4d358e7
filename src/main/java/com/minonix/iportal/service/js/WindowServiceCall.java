/*
 * Opens and closes page windows, and links each opened window back to the page that opened it
 * through a shared handler map. open stores a CallbackHandler under a fresh id and passes that id
 * to the new window, which can look the handler up through getHandlers. close ends the current
 * window, or the SeuWebView's own page, with a result string.
 */
package com.minonix.iportal.service.js;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.minonix.iportal.view.SeuWebView;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * JS service "WindowService": "open" shows params.url in a new window (OpenWindowActivity);
 * when that window closes, the opener's callback gets the result it closed with. "close"
 * closes the page's own window with params.result.
 */
public class WindowServiceCall implements JsCall {
    /**
     * The map is static so the opened window can find its opener's handler by id. An entry stays
     * until something removes it.
     */
    private static final Map<String, CallbackHandler> handlers = new ConcurrentHashMap<>();

    public static Map<String, CallbackHandler> getHandlers() {
        return handlers;
    }

    @Override
    public Result call(WebView webView, String action, Map<String, String> params, Callback callback) {
        Context context = webView.getContext();
        if ("open".equals(action)) {
            // A random id per open keeps handlers of windows opened close together apart.
            String handlerId = UUID.randomUUID().toString();
            handlers.put(handlerId, new CallbackHandler(webView, callback));
            Intent intent = new Intent(context, OpenWindowActivity.class);
            // url is passed on as given; a missing param puts a null extra.
            intent.putExtra("url", params.get("url"));
            intent.putExtra("handlerId", handlerId);
            JSUtil.startActivity(context, intent);
        } else if ("close".equals(action)) {
            String result = params.get("result");
            // Inside an opened window the activity finishes with the result; otherwise the web
            // view closes itself with it.
            if (context instanceof OpenWindowActivity) {
                ((OpenWindowActivity) context).finishWithResult(result);
            } else {
                ((SeuWebView) webView).closeWebview(result);
            }
        } else {
            callback.sendResult(JSUtil.unsupported("WindowService", action));
        }
        return null;
    }

    /** The page that opened a window, answered once when the window closes. */
    public static class CallbackHandler {
        private final WebView webView;
        private final Callback callback;

        CallbackHandler(WebView webView, Callback callback) {
            this.webView = webView;
            this.callback = callback;
        }

        public WebView getWebView() {
            return webView;
        }

        public void doCallback(String result) {
            // Always reports success; the result string, possibly null, becomes the data.
            callback.sendResult(new Result(1, "", result));
        }
    }
}
