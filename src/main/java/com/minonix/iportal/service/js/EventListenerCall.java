/*
 * Each call registers its own broadcast receiver, which forwards every push broadcast to that
 * page's callback. The receiver is unregistered when the web view leaves its window. One call can
 * therefore be answered many times, once per broadcast, and two calls from the same page get each
 * message twice.
 */
package com.minonix.iportal.service.js;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.minonix.iportal.util.SeuLogUtil;

import java.util.Map;

/**
 * JS service "EventListenerService": hands the page every push message the app receives
 * (MessageReceiver broadcasts FLAG_RECEIVER_PUSH with the message as JSON in "data"). The
 * page's callback gets each one while its web view is shown.
 */
public class EventListenerCall implements JsCall {
    /**
     * The action string is built from the class name. Senders must use exactly this value for the
     * receiver to match.
     */
    public static final String FLAG_RECEIVER_PUSH = EventListenerCall.class.getName() + "_receiver_push";

    @Override
    public Result call(WebView webView, String action, Map<String, String> params, Callback callback) {
        final Context context = webView.getContext();
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                String data = intent.getStringExtra("data");
                try {
                    // A missing "data" extra gives a success result with null data.
                    callback.sendResult(new Result(1, "", data == null ? null : JSON.parseObject(data)));
                } catch (Exception e) {
                    SeuLogUtil.error(e);
                }
            }
        };
        IntentFilter filter = new IntentFilter(FLAG_RECEIVER_PUSH);
        // From API 33 the export flag can be passed; RECEIVER_NOT_EXPORTED keeps broadcasts from
        // other apps out.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        webView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // The hook removes itself, so a later detach of the same view cannot unregister
                // the receiver a second time, which would throw.
                v.removeOnAttachStateChangeListener(this);
                context.unregisterReceiver(receiver);
            }
        });
        return null;
    }
}
