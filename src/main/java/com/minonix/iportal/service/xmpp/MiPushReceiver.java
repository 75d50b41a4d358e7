/*
 * Only the tap on a Xiaomi notification is handled; the other PushMessageReceiver callbacks keep
 * their defaults, and the tapped message goes to MessageProcessUtil.
 */
package com.minonix.iportal.service.xmpp;

import android.content.Context;

import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

/** Xiaomi push calls it when its notification is tapped: handed on to MessageProcessUtil. */
public class MiPushReceiver extends PushMessageReceiver {
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        MessageProcessUtil.processMessage(context, message);
    }
}
