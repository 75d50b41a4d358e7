/*
 * Every call is posted to the main thread through AsyncUtil.runOnMainThread, so worker threads may
 * call show; a null context or text shows nothing.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.widget.Toast;

import com.minonix.iportal.service.async.AsyncUtil;

/**
 * Short toasts with the application context, from any thread.
 */
public class ToastUtil {

    public static void show(final String text) {
        final Context context = SeuMobileUtil.getContext();
        if (context == null || text == null) {
            return;
        }
        AsyncUtil.runOnMainThread(() -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show());
    }
}
