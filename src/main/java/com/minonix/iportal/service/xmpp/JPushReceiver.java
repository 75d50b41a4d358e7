/*
 * Routes JPush custom messages, with their context, into MessageProcessUtil.processMessage, the
 * same entry point the other push receivers use.
 */
package com.minonix.iportal.service.xmpp;

import android.content.Context;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.service.JPushMessageReceiver;

/** JPush calls it with a custom message: handed on to MessageProcessUtil. */
public class JPushReceiver extends JPushMessageReceiver {
    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        MessageProcessUtil.processMessage(context, customMessage);
    }
}
