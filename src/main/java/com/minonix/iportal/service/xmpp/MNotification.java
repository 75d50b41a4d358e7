package com.minonix.iportal.service.xmpp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.minonix.iportal.SeuMobileApplication;

/**
 * The app's notifications: the channels they go to.
 */
public class MNotification {
    /** Channel of chat and push messages. */
    public static final String CHANNEL_ID_MESSAGE = "message_01";
    private static MNotification instance;

    public static synchronized MNotification getInstance() {
        if (instance == null) {
            instance = new MNotification();
        }
        return instance;
    }

    /** Creates the channels: the running service's and the messages'. */
    public void createNotificationCategory(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(SeuMobileApplication.CHANNEL_ID_STRING, "后台服务", NotificationManager.IMPORTANCE_LOW));
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID_MESSAGE, "消息提醒", NotificationManager.IMPORTANCE_HIGH));
        }
    }
}
