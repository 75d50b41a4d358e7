/*
 * Stand-in for vivo push's OpenClientPushMessageReceiver: the base of the app's receiver that vivo
 * push calls when a notification is tapped. Push is a host service this build does not have:
 * nothing calls it, and a broadcast to it only logs.
 */
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.vivo.push.model.UPSNotificationMessage;

public abstract class OpenClientPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is not turned into an onNotificationMessageClicked call, as vivo's receiver
        // does.
        Log.d("OpenClientPushMessageReceiver", "broadcast " + intent.getAction() + " (no push service in this build)");
    }

    public void onNotificationMessageClicked(Context context, UPSNotificationMessage message) {
    }
}
