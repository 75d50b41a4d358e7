/*
 * Stand-in for JPush's JPushMessageReceiver: the base of the app's receiver that the JPush service
 * calls with a custom (pass-through) message. Push is a host service this build does not have:
 * nothing calls it, and a broadcast to it only logs.
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.jpush.android.api.CustomMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("JPushMessageReceiver", "broadcast " + intent.getAction() + " (no push service in this build)");
    }

    public void onMessage(Context context, CustomMessage customMessage) {
    }
}
