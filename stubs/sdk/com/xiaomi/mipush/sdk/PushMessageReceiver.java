/*
 * Stand-in for MiPush's PushMessageReceiver: the base of the app's receiver that Xiaomi push calls
 * when a notification is tapped. Push is a host service this build does not have: nothing calls
 * it, and a broadcast to it only logs.
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // There is no dispatch to onNotificationMessageClicked, which MiPush's receiver does for
        // tapped notifications.
        Log.d("PushMessageReceiver", "broadcast " + intent.getAction() + " (no push service in this build)");
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }
}
