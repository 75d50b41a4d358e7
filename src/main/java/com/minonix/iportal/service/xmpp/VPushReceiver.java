/*
 * Only the tap on a vivo notification is handled. The tapped UPSNotificationMessage goes
 * unchanged, with the context, to MessageProcessUtil.processMessage, as in the other push
 * receivers.
 */
package com.minonix.iportal.service.xmpp;

import android.content.Context;

import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

/** vivo push calls it when its notification is tapped: handed on to MessageProcessUtil. */
public class VPushReceiver extends OpenClientPushMessageReceiver {
    @Override
    public void onNotificationMessageClicked(Context context, UPSNotificationMessage message) {
        MessageProcessUtil.processMessage(context, message);
    }
}
